package yo.alarm.lib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import app.alarm.AlarmRecord
import app.clock.AlarmInstance
import app.ui.intent.AlarmScheduler
import java.util.Calendar
import yo.host.ui.alarm.AlarmListActivity

/**
 * The alarm clock's states. An alarm that is on has one instance, its next ringing (SET); the soonest instance that is
 * not ringing is set with the platform's AlarmManager, whose broadcast fires it (FIRED: AlarmService rings it); the
 * main screen then snoozes it (SNOOZED: it rings again SNOOZE_MINUTES later) or dismisses it (it ends, and the alarm's
 * next instance is a day on). State changes are broadcasts to this receiver; a snooze or dismiss sends
 * "deskclock.ALARM_DONE" with its tag as "reason", and hands its event to the host's listener.
 */
class AlarmStateManager : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val resolver = context.contentResolver
        val instance = AlarmInstance.find(resolver, intent.getLongExtra("_id", -1L)) ?: return
        val state = intent.getIntExtra("state", SET)
        val tag = intent.action ?: ""
        if (state == DISMISSED) {
            setAlarm(context, instance.alarmId)
        } else {
            val values = ContentValues()
            values.put("state", state)
            if (state == SNOOZED) values.put("time", System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L)
            resolver.update(AlarmInstance.CONTENT_URI, values, "_id=?", arrayOf(instance.id.toString()))
            updateNextAlarm(context)
        }
        if (state == FIRED) {
            AlarmService.start(context, instance)
            return
        }
        AlarmService.stop()
        eventListener?.invoke("alarm_clock", if (state == SNOOZED) "snooze" else "dismiss", tag)
        context.sendBroadcast(Intent("deskclock.ALARM_DONE").setPackage(context.packageName).putExtra("reason", tag))
    }

    companion object {
        const val SET = 0
        const val SNOOZED = 4
        const val FIRED = 5
        const val DISMISSED = 7
        const val SNOOZE_MINUTES = 10

        @JvmField
        var debug = false

        @JvmField
        var eventListener: ((category: String, action: String, label: String) -> Unit)? = null

        /** The broadcast that moves an instance to a state; the tag (such as SNOOZE_ and the reason) is its action. */
        @JvmStatic
        fun createStateChangeIntent(context: Context, tag: String, instance: AlarmInstance?, state: Int): Intent {
            val intent = Intent(context, AlarmStateManager::class.java).setAction(tag)
            if (instance != null) intent.putExtra("_id", instance.id)
            return intent.putExtra("state", state)
        }

        /** After an alarm is added, switched or deleted: its instance is made anew for its next time (none when it is off or gone). */
        fun setAlarm(context: Context, alarmId: Long) {
            val resolver = context.contentResolver
            val id = arrayOf<String?>(alarmId.toString())
            resolver.delete(AlarmInstance.CONTENT_URI, "alarm_id=?", id)
            val alarm = AlarmRecord.getAlarms(resolver, "_id=? AND enabled=1", id).firstOrNull()
            if (alarm != null) {
                val values = ContentValues()
                values.put("alarm_id", alarmId)
                values.put("time", nextTime(System.currentTimeMillis(), alarm.hour, alarm.minutes))
                values.put("state", SET)
                resolver.insert(AlarmInstance.CONTENT_URI, values)
            }
            updateNextAlarm(context)
        }

        /** The first time after [now] at that hour and minute. */
        fun nextTime(now: Long, hour: Int, minutes: Int): Long {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = now
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minutes)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
            return calendar.timeInMillis
        }

        /** Sets the platform's alarm for the soonest instance that is not ringing; cancels it when there is none. */
        fun updateNextAlarm(context: Context) {
            val next = AlarmInstance.query(context.contentResolver, "state!=?", FIRED.toString()).firstOrNull()
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val operation = PendingIntent.getBroadcast(context, 0, createStateChangeIntent(context, "ALARM_FIRED", next, FIRED), flags)
            val manager = context.getSystemService(AlarmManager::class.java)
            if (next == null) {
                manager.cancel(operation)
            } else if (AlarmScheduler.canScheduleExactAlarms(context)) {
                val show = PendingIntent.getActivity(context, 0, Intent(context, AlarmListActivity::class.java), flags)
                manager.setAlarmClock(AlarmManager.AlarmClockInfo(next.time, show), operation)
            } else {
                AlarmScheduler.setAlarmAllowWhileIdle(context, next.time, operation)
            }
        }
    }
}
