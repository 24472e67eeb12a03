package app.clock

import android.content.ContentResolver
import android.net.Uri
import clock.ClockProvider

/** One ringing of an alarm, as clock.ClockProvider keeps it: its alarm, when it rings and its state (AlarmStateManager). */
class AlarmInstance(@JvmField val id: Long, @JvmField val alarmId: Long, @JvmField val time: Long, @JvmField val state: Int) {
    companion object {
        val CONTENT_URI: Uri
            get() = Uri.parse("content://" + ClockProvider.getAuthority() + "/instances")

        @JvmStatic
        fun find(resolver: ContentResolver, id: Long): AlarmInstance? = query(resolver, "_id=?", id.toString()).firstOrNull()

        /** The instances the selection picks, the soonest first; none while no provider answers. */
        fun query(resolver: ContentResolver, selection: String, vararg args: String): List<AlarmInstance> {
            val cursor = resolver.query(CONTENT_URI, null, selection, args, "time") ?: return emptyList()
            return cursor.use { generateSequence { if (it.moveToNext()) AlarmInstance(it.getLong(0), it.getLong(1), it.getLong(2), it.getInt(3)) else null }.toList() }
        }
    }
}
