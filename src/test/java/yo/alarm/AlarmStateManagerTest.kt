/*
 * Drives AlarmStateManager without any screen. Alarms are inserted into ClockProvider and
 * scheduled, and state changes arrive as broadcasts built by createStateChangeIntent. The main
 * looper is idled after each broadcast so receivers run before the asserts. The shadow
 * AlarmManager stands for the platform, and each reading expects exactly one scheduled alarm: the
 * manager's chosen next time. The @Before step must come first, because the provider's authority,
 * its registration and the exact-alarm permission are needed before setAlarm is called.
 */
package yo.alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import alarms.AlarmContract
import app.clock.AlarmInstance
import clock.ClockProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import profiling.ActivityRegistry
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmStateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun provider() {
        ClockProvider.setAuthority("yo.app.deskclock.provider")
        Robolectric.setupContentProvider(ClockProvider::class.java, "yo.app.deskclock.provider")
        ActivityRegistry.setMainActivity(MainActivity::class.java)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Inserts a row at minute zero, parses the new id from the last path segment of the returned
     * URI, then asks the manager to schedule it; a disabled alarm also goes through setAlarm.
     */
    private fun addAlarm(hour: Int, enabled: Boolean): Long {
        val values = ContentValues()
        values.put("hour", hour)
        values.put("minutes", 0)
        values.put("enabled", enabled)
        val id = app.contentResolver.insert(AlarmContract.Alarms.CONTENT_URI, values)!!.lastPathSegment!!.toLong()
        AlarmStateManager.setAlarm(app, id)
        return id
    }

    /**
     * single() fails on zero or several instances, so every lookup also checks that one alarm
     * keeps one instance through each state change.
     */
    private fun instanceOf(alarmId: Long) = AlarmInstance.query(app.contentResolver, "alarm_id=?", alarmId.toString()).single()

    private fun send(tag: String, instance: AlarmInstance, state: Int) {
        app.sendBroadcast(AlarmStateManager.createStateChangeIntent(app, tag, instance, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() makes each reading also check that only one platform alarm is set.
     */
    private fun nextAlarmTime() = alarmManager.scheduledAlarms.single().triggerAtMs

    @Test
    fun theNextAlarmIsTheSoonestInstanceOfAnAlarmThatIsOnAndNotRinging() {
        val now = System.currentTimeMillis()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // an hour that has passed today rings tomorrow, one still to come today
        assertTrue(AlarmStateManager.nextTime(now, hour, 0) - now in 82_800_000L..86_400_000L)
        // The % 24 keeps the hour valid near midnight: at hour 23 the alarms are at 1 and 2. The
        // off alarm shares the sooner alarm's hour.
        addAlarm((hour + 2) % 24, false)
        val later = addAlarm((hour + 3) % 24, true)
        val sooner = addAlarm((hour + 2) % 24, true)
        assertEquals(AlarmStateManager.nextTime(now, (hour + 2) % 24, 0), nextAlarmTime())
        // Once the sooner instance rings, it no longer counts, so the next platform alarm moves to
        // the later alarm's instance.
        send("ALARM_FIRED", instanceOf(sooner), AlarmStateManager.FIRED)
        assertEquals(instanceOf(later).time, nextAlarmTime())
    }

    @Test
    fun snoozeMovesTheInstanceAndDismissEndsIt() {
        val done = mutableListOf<String?>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { done.add(intent.getStringExtra("reason")) }
        }, IntentFilter("deskclock.ALARM_DONE"), Context.RECEIVER_NOT_EXPORTED)
        val alarm = addAlarm(7, true)
        send("ALARM_FIRED", instanceOf(alarm), AlarmStateManager.FIRED)
        // Taken before the snooze is sent, so the expected gap is ten minutes (600,000 ms) plus up
        // to one second of test run time.
        val snoozedAt = System.currentTimeMillis()
        send("SNOOZE_MAIN_DIALOG", instanceOf(alarm), 4)
        val snoozed = instanceOf(alarm)
        assertEquals(AlarmStateManager.SNOOZED, snoozed.state)
        assertTrue(snoozed.time - snoozedAt in 600_000L..601_000L)
        assertEquals(snoozed.time, nextAlarmTime())
        send("ALARM_FIRED", snoozed, AlarmStateManager.FIRED)
        send("DISMISS_MAIN_DIALOG", snoozed, 7)
        assertNull(AlarmInstance.find(app.contentResolver, snoozed.id))
        // Dismissal removes the snoozed instance, and the alarm gets a new one at the next 7:00,
        // which becomes the only platform alarm.
        assertEquals(AlarmStateManager.nextTime(System.currentTimeMillis(), 7, 0), instanceOf(alarm).time)
        assertEquals(instanceOf(alarm).time, nextAlarmTime())
        assertFalse(AlarmService.isRunning())
        // Each of the two user actions sends one done broadcast whose reason is the tag given to
        // send; the fire steps add none.
        assertEquals(listOf("SNOOZE_MAIN_DIALOG", "DISMISS_MAIN_DIALOG"), done)
    }
}
