package app.clock

import android.content.ContentResolver

/**
 * One ringing of an alarm, by its id. Where the alarm clock keeps its alarms is shown nowhere in
 * the project (no alarm provider), so find() finds none (README).
 */
class AlarmInstance(@JvmField val id: Long) {
    companion object {
        @JvmStatic
        fun find(resolver: ContentResolver, id: Long): AlarmInstance? = null
    }
}
