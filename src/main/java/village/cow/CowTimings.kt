package village.cow

import rs.core.MpLogger

/** The cow's waits (CowWanderActivity). */
enum class CowTimings {
    /** The wait before the cow is placed again: the reposition wait its wander shows (5 s while debugging). */
    WANDER_DELAY;

    fun value(): Long = if (MpLogger.rd) 5000L else 60000L
}
