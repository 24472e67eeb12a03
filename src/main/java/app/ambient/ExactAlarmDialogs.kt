package app.ambient

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localizer

/**
 * The dialog that asks to allow exact alarms (ExactAlarmPermissionGuide). Its text is shown
 * nowhere in the project (README): it carries the alarm clock's title and an OK button that runs
 * [onAllow].
 */
object ExactAlarmDialogs {
    @JvmStatic
    fun createDialog(activity: Activity, onAllow: () -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.localize("Alarm Clock"))
        builder.setCancelable(true)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> onAllow() }
        return builder.create()
    }
}
