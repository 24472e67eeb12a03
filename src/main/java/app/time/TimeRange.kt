package app.time

import time.TimeUtils

/**
 * The times from [start] to [end] in milliseconds.
 */
data class TimeRange(var start: Long, val end: Long) {
    override fun toString(): String = TimeUtils.formatTimestamp(start) + ".." + TimeUtils.formatTimestamp(end)
}
