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
import app.ui.control.RsButton
import clock.ClockProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import rs.lib.mp.ui.LayoutContainer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.alarm.AlarmListActivity

/**
 * The alarm clock from the main screen's alarm button: two alarms are added and one is switched off; the other, when
 * due, starts the main activity with its instance, which keeps the screen on and shows the alarm's prompt; an alarm
 * intent with no instance id is ignored; the prompt's dismiss ends the instance, its snooze sets it again later.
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
        // the main screen shows the alarm's prompt on the landscape; the user presses one of its buttons
        val screen = main.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        val stage = StartTest.runGlThreadIn(main.get()) { screen.win }.renderer.stage
        fun press(label: String) {
            val prompt = { runCatching { StartTest.all(stage).single { it.name == "alarmPrompt" && it.isWorldVisible } as LayoutContainer }.getOrNull() }
            StartTest.runUntil { prompt() != null }
            val button = prompt()!!.children.filterIsInstance<RsButton>().single { it.labelText == label }
            screen.win.glThreadController.post { button.clicked.dispatch(button) }
        }
        // dismiss ends the instance; the alarm's next instance is set
        val first = ring.getLongExtra("_id", -1)
        press("Dismiss")
        StartTest.runUntil { AlarmInstance.find(app.contentResolver, first) == null }
        assertNull(AlarmInstance.find(app.contentResolver, first))
        assertFalse(AlarmService.isRunning())
        // the next one rings the main screen on top; snooze sets it again ten minutes later
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val again = shadowOf(app).nextStartedActivity
        main.newIntent(again)
        press("Snooze")
        val snoozed = { AlarmInstance.find(app.contentResolver, again.getLongExtra("_id", -1))!! }
        StartTest.runUntil { snoozed().state == AlarmStateManager.SNOOZED }
        assertEquals(AlarmStateManager.SNOOZED, snoozed().state)
        assertTrue(snoozed().time - System.currentTimeMillis() in 540_000L..600_000L)
        assertEquals(snoozed().time, alarmManager.scheduledAlarms.single().triggerAtMs)
    }
}

/** An alarm that starts the main activity over another of the app's screens (not the task's root) shows the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AlarmOverAnotherScreenStartTest {
    @Test
    fun theAlarmShowsTheMainScreen() {
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(AlarmService.ACTION_ALARM_TRIGGERED))
        shadowOf(main.get()).setIsTaskRoot(false)
        main.setup()
        StartTest.runUntil { main.get().findViewById<View>(R.id.main_content) != null }
        assertFalse(main.get().isFinishing)
        assertTrue(main.get().supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
    }
}
