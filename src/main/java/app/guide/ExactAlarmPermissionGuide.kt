/*
 * Asks for the exact-alarm permission when the app cannot schedule exact alarms, and ends itself
 * otherwise. When the timer fires, onTimerLaunched checks AlarmScheduler first and finishes at
 * once if exact alarms are already allowed. Otherwise it shows a dialog whose action opens the
 * system exact-alarm settings for this package. The dialog is kept in a field so onFinished can
 * dismiss it when the guide ends by another route, and dismissing it finishes the guide.
 */
package app.guide

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.ambient.ExactAlarmDialogs
import app.startup.AndroidWindow
import app.ui.intent.AlarmScheduler
import tutorial.TimedGuide

/**
 * Asks the user to allow exact alarms when they can't be scheduled.
 */
class ExactAlarmPermissionGuide(controller: AndroidGuideController) : TimedGuide(controller) {
    private var dialog: AlertDialog? = null

    init {
        autoLaunch = true
    }

    override fun onTimerLaunched() {
        val androidWindow = window as AndroidWindow
        val context = androidWindow.context
        if (AlarmScheduler.canScheduleExactAlarms(context)) {
            // can schedule exact alarms – nothing to ask, end the guide
            finish()
            return
        }

        showExactAlarmDialog()
    }

    private fun showExactAlarmDialog() {
        val androidWindow = window as AndroidWindow
        val fragment = androidWindow.fragment
        val activity = fragment.requireActivity()
        val dialog = ExactAlarmDialogs.createDialog(activity) { openExactAlarmSettings(activity) }
        dialog.setOnDismissListener { dialog -> onDialogDismissed(this, dialog) }
        this.dialog = dialog
        dialog.show()
    }

    private fun openExactAlarmSettings(activity: FragmentActivity) {
        // The request-exact-alarm settings action exists only from Android S, so check throws
        // IllegalStateException on older releases instead of sending the intent.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        intent.setData(Uri.parse("package:" + activity.packageName))
        activity.startActivity(intent)
    }

    private fun onDialogDismissed(
        guide: ExactAlarmPermissionGuide,
        dialog: DialogInterface,
    ) {
        guide.finish()
    }

    override fun onFinished() {
        val d = dialog
        if (d != null) {
            d.dismiss()
            dialog = null
        }
    }
}
