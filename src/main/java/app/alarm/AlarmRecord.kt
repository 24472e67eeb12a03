package app.alarm

import android.content.ContentResolver

/**
 * An alarm of the alarm clock, as the guide chain reads it (is it switched on). Where the alarm
 * clock keeps its alarms is shown nowhere in the project (no alarm provider, as for
 * app.clock.AlarmInstance), so getAlarms() finds none (README).
 */
class AlarmRecord(@JvmField val enabled: Boolean) {
    companion object {
        @JvmStatic
        fun getAlarms(resolver: ContentResolver, selection: String?, selectionArgs: Array<String?>): List<AlarmRecord> = emptyList()
    }
}
