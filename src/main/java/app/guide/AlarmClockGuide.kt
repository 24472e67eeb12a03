/*
 * Shows a reminder dialog asking the user to enable notifications so alarms can ring, and decides
 * when that reminder is due. The companion's shouldShowAlarmReminder is the gate. It returns false
 * below Android Q, when no alarms are stored, or once notifications are on and the "alarms" prompt
 * was shown. Otherwise it returns true after a gap since the last showing. When the guide's timer
 * fires, onTimerLaunched records the showing time before building the dialog through
 * createAlarmDialog, so the gate stays closed during the gap. Dismissing the dialog finishes the
 * guide.
 */
package app.guide

import debug.Assert
import i18n.Localizer
import time.TimeUtils
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.alarm.AlarmRecord
import tutorial.TimedGuide
import yo.app.R as AppResources
import yo.core.options.AppOptions

class AlarmClockGuide(host: AndroidGuideController) : TimedGuide(host) {
    override fun onTimerLaunched() {
        val now = TimeUtils.now()
        AppOptions.alarmState.lastShownTime = now
        showAlarmDialog()
    }

    private fun showAlarmDialog() {
        val fragment = (host as AndroidGuideController).getMainFragment()
        val dialog = createAlarmDialog(fragment.requireActivity(), true)
        // Both buttons and a cancel dismiss an AlertDialog, so every exit reaches this listener
        // and finishes the guide, which is why the Skip handler can stay empty.
        dialog.setOnDismissListener { dialog -> onDialogDismissed(this, dialog) }
        dialog.create().show()
    }

    private fun onDialogDismissed(
        guide: AlarmClockGuide,
        dialog: DialogInterface,
    ) {
        guide.finish()
    }

    companion object AlarmClockHelper {
        private fun onSkipClick(dialog: DialogInterface, which: Int) {
            // ignore
        }

        private fun onOpenSettingsClick(activity: Activity, dialog: DialogInterface, which: Int) {
            Assert.openNotificationSettings(activity)
        }

        @JvmStatic
        fun createAlarmDialog(activity: Activity, isButtonSkipEnabled: Boolean): AlertDialog.Builder {
            val title = Localizer.localize("Alarm Clock")
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(
                Localizer.localize("Alarm Clock is not able to ring.") +
                    " " + Localizer.localize("Please, enable \"Alarm Clock\" notification")
            )
            builder.setTitle(title)
            builder.setIcon(AppResources.drawable.ic_alarm_gray600_24dp)
            builder.setCancelable(true)

            if (isButtonSkipEnabled) builder.setNegativeButton(Localizer.localize("Skip"), { dialog, which ->
                onSkipClick(dialog, which)
            })

            builder.setPositiveButton(
                Localizer.format("Open {0}", Localizer.notificationSettings()),
                { dialog, which -> onOpenSettingsClick(activity, dialog, which) }
            )
            return builder
        }

        fun shouldShowAlarmReminder(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            val resolver = context.contentResolver
            val alarms = AlarmRecord.getAlarms(resolver, null, arrayOfNulls(0))
            // user has no alarms - skip reminder
            if (alarms.isEmpty()) return false
            val isNotificationsEnabled = Assert.areNotificationsEnabled(context)
            val isPromptShown = Assert.isPromptShown(context, "alarms")
            if (isNotificationsEnabled && isPromptShown) {
                // Notifications are on and the prompt was seen, so no reminder is needed and the
                // stored showing time is cleared to 0.
                AppOptions.alarmState.lastShownTime = 0
                return false
            }
            val now = TimeUtils.now()
            val lastShownTime = AppOptions.alarmState.lastShownTime
            // Example: shown at 1000 and checked at 86401000 gives a gap of exactly 86400000,
            // which passes because the test is >=.
            return (TimeUtils.isUnset(lastShownTime)
                || now - lastShownTime >= 86400000L)
        }
    }
}
