package app.alarm

import alarms.AlarmContract
import android.content.ContentResolver

/** An alarm of the alarm clock, as clock.ClockProvider keeps it: its time of day and whether it is switched on. */
class AlarmRecord(@JvmField val id: Long, @JvmField val hour: Int, @JvmField val minutes: Int, @JvmField val enabled: Boolean) {
    companion object {
        /** The alarms the selection picks (all, with none), by time of day; none while no provider answers. */
        @JvmStatic
        fun getAlarms(resolver: ContentResolver, selection: String?, selectionArgs: Array<String?>): List<AlarmRecord> {
            val cursor = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs.takeIf { selection != null }, "hour, minutes")
                ?: return emptyList()
            return cursor.use { generateSequence { if (it.moveToNext()) AlarmRecord(it.getLong(0), it.getInt(1), it.getInt(2), it.getInt(3) != 0) else null }.toList() }
        }
    }
}
