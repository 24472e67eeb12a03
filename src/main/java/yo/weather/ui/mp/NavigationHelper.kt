package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import i18n.Localizer

/**
 * The dialogs of the current weather settings: a question with yes/no/cancel, a notice to
 * confirm, and the full-version prompt of a locked station.
 */
object NavigationHelper {
    fun showOptions(activity: Activity, message: String?, onYes: () -> Unit, onNo: () -> Unit, onCancel: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(Localizer.translate("Yes")) { _, _ -> onYes() }
            .setNegativeButton(Localizer.translate("No")) { _, _ -> onNo() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    fun showNotice(activity: Activity, message: String?, onAccept: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(Localizer.translate("Yes")) { _, _ -> onAccept() }
            .setNegativeButton(Localizer.translate("No"), null)
            .show()
    }

    fun showPrompt(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(Localizer.translate("Available in Full Version"))
            .setPositiveButton("OK", null)
            .show()
    }
}
