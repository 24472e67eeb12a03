/*
 * Shows a dialog saying the temperature left the status bar because notifications were blocked,
 * with a button toward notification settings and a pre-checked "Remind Me Later" box.
 * canShowTemperatureReminder allows it only when the notification option is enabled, the system
 * blocks it and privacy is allowed. When its timer fires, the guide shows the dialog built by
 * createDialogBuilder. It finishes through the dismissed callback, which runs after the checkbox
 * state is saved.
 */
package app.guide

import app.res.LayoutRes
import app.alarm.NotificationOptions
import app.startup.AndroidWindow
import app.store.CoreModel
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import debug.Assert
import i18n.Localizer
import tutorial.TimedGuide
import yo.app.R as AppResources
import yo.core.options.AppOptions
import yo.app.R

class TemperatureNotificationDialogGuide(host: AndroidGuideController) :
    TimedGuide(host) {

    override fun onTimerLaunched() {
        showDialog()
    }

    private fun showDialog() {
        val context = (window as AndroidWindow).context
        val dialog = createDialogBuilder(context) {
            dismissDialog(this)
        }.create()
        dialog.show()
    }

    private fun dismissDialog(guide: TemperatureNotificationDialogGuide) {
        guide.finish()
    }

    companion object TemperatureNotificationDialogHelper {
        fun canShowTemperatureReminder(): Boolean {
            return NotificationOptions.isEnabled2 && NotificationOptions.isSystemBlocked && CoreModel.isPrivacyAllowed()
        }

        fun createDialogBuilder(
            context: Context,
            dismissed: () -> Unit,
        ): AlertDialog.Builder {
            // The inflated layout must contain alert_checkbox, since findViewById would otherwise
            // return null and the next line would fail.
            val view = View.inflate(context, LayoutRes.dialogWithCheckbox, null)
            val checkbox = view.findViewById<CheckBox>(AppResources.id.alert_checkbox)
            checkbox.isChecked = true
            checkbox.text = Localizer.localize("Remind Me Later")
            val title = Localizer.localize("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(context)
            builder.setMessage(
                Localizer.localize("Cause: notifications were disabled for YoWindow.") + "\n" +
                    "                    " + "\n" +
                    Localizer.localize("Enable notifications to display the temperature.")
            )
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_yowindow_circle)
            builder.setCancelable(true)
            builder.setView(view)
            builder.setPositiveButton(
                Localizer.format("Open {0}", Localizer.localize("Notification Settings")),
                { l, i -> onPositiveClick(context, l, i) }
            )
            builder.setOnDismissListener { dialog ->
                onDismissed(checkbox, dismissed, dialog)
            }
            return builder
        }

        private fun onDismissed(
            checkbox: CheckBox,
            dismissed: () -> Unit,
            dialog: DialogInterface,
        ) {
            // Both branches write the same key: a checked box stores the int 2 and an unchecked
            // one stores the long -1. Only after that write does the caller's callback run.
            if (checkbox.isChecked) {
                AppOptions.setIntOption("temperatureNotificationMissing", 2)
            } else {
                AppOptions.setLongOption("temperatureNotificationMissing", -1L)
            }
            dismissed()
        }

        /**
         * With notifications off, the settings screen opens. With them on and the "prima" prompt
         * not yet marked, the prompt is only marked as shown. Otherwise settings open. The context
         * must be an Activity, or the cast throws ClassCastException.
         */
        private fun onPositiveClick(context: Context, l: DialogInterface, i: Int) {
            val isOn = Assert.areNotificationsEnabled(context)
            val not = Assert.isPromptShown(context, "prima")
            if (!isOn) {
                Assert.openNotificationSettings(context as Activity)
            } else if (!not) {
                Assert.setPromptShown(context, "prima")
            } else if (true) {
                Assert.openNotificationSettings(context as Activity)
            }
        }

    }

}
