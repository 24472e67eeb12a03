package yo.alarm.lib

import android.content.Context
import android.content.Intent
import app.clock.AlarmInstance
import profiling.ActivityRegistry

/**
 * The alarm clock's ringing: an instance that fires starts the app's main activity with it (ACTION_ALARM_TRIGGERED and
 * its "_id"; a main screen on top gets it as a new intent), which rings it until it is snoozed or dismissed
 * (AlarmStateManager). The host sets its debug logging at start.
 */
object AlarmService {
    const val ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"

    @JvmField
    var debug = false

    private var running = false

    /** True from an alarm's firing until it is snoozed or dismissed. */
    @JvmStatic
    fun isRunning(): Boolean = running

    fun start(context: Context, instance: AlarmInstance) {
        running = true
        val intent = Intent(context, checkNotNull(ActivityRegistry.getMainActivity())).setAction(ACTION_ALARM_TRIGGERED)
        context.startActivity(intent.putExtra("_id", instance.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    fun stop() {
        running = false
    }
}
