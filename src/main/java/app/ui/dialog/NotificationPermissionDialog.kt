/*
 * Shows a single-button alert saying that notifications are not allowed, and its positive button
 * calls SystemSettings.openNotificationSettings for this activity.
 */
package app.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import i18n.Localizer
import debug.Assert as SystemSettings

class NotificationPermissionDialog(
    private val activity: Activity
) {
    fun show() {
    val builder = AlertDialog.Builder(activity)
    builder.setMessage(
        Localizer.translate("YoWindow was not allowed to post notifications.") +
            " " +
            Localizer.translate("Enable notifications in YoWindow system settings.")
    )
    // The label is the localized "Open {0}" pattern with the localized settings label filled in.
    val button = Localizer.format("Open {0}", Localizer.settingsLabel())
    builder.setPositiveButton(button) { _, _ ->
        SystemSettings.openNotificationSettings(activity)
    }
        builder.create().show()
    }
}
