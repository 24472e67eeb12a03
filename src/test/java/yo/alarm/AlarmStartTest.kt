package yo.alarm

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import app.clock.AlarmInstance
import app.navigation.MainFragment
import clock.ClockProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.alarm.AlarmListActivity

/**
 * The alarm clock from the main screen's alarm button: two alarms are added and one is switched off; the other, when
 * due, starts the main activity with its instance, which keeps the screen on; an alarm intent with no instance id is
 * ignored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AlarmStartTest {
    @Test
    fun anAlarmSetInTheListRingsTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true) // a returning user: the onboarding was seen
        // what a device does: it starts the app's provider, and the user lets the app set exact alarms
        Robolectric.setupContentProvider(ClockProvider::class.java, "yo.app.deskclock.provider")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { home.get().findViewById<View>(R.id.main_content) != null }
        // the menu's alarm button (the menu opens over the landscape, which the start does not show yet)
        val fragment = home.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        fragment.getOverflowMenuController().onClick(View(home.get()).apply { id = R.id.alarm })
        val list = Robolectric.buildActivity(AlarmListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        for (hour in listOf(7, 8)) {
            list.findViewById<View>(R.id.add_alarm).performClick()
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            picker.updateTime(hour, 30)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val rows = list.findViewById<ListView>(R.id.alarm_list)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, rows.childCount)
        rows.getChildAt(0).findViewById<CompoundButton>(R.id.alarm_switch).performClick()
        // 7:30 is off: the platform's alarm is set for 8:30
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        val due = alarmManager.scheduledAlarms.single()
        assertEquals(AlarmStateManager.nextTime(System.currentTimeMillis(), 8, 30), due.triggerAtMs)
        list.finish()
        home.pause().stop().destroy()

        alarmManager.fireAlarm(due)
        shadowOf(Looper.getMainLooper()).idle()
        val ring = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == AlarmService.ACTION_ALARM_TRIGGERED }
        val ringing = { AlarmInstance.find(app.contentResolver, ring.getLongExtra("_id", -1))!!.state }
        assertEquals(AlarmStateManager.FIRED, ringing())
        assertTrue(AlarmService.isRunning())
        // the phone is locked when it rings
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val main = Robolectric.buildActivity(MainActivity::class.java, ring).setup()
        assertTrue(main.get().isWakeLockHeld())
        main.newIntent(Intent(AlarmService.ACTION_ALARM_TRIGGERED))
        assertEquals(AlarmStateManager.FIRED, ringing())
    }
}
