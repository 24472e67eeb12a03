package clocklayout

import android.app.AlarmManager
import android.content.Context
import android.text.format.DateFormat
import java.util.Date

/** The big clock widget's alarm row. */
object AlarmHelper {
    /** The time of the device's next alarm clock in the device's time format; null when none is set. */
    @JvmStatic
    fun getAlarmText(context: Context): String? {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = manager.nextAlarmClock ?: return null
        return DateFormat.getTimeFormat(context).format(Date(alarm.triggerTime))
    }
}
