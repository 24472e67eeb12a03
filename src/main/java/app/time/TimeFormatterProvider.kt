package app.time

import rs.core.event.EventDispatcher2

/**
 * The app's current clock format; [onFormatChange] and the callbacks in [ticker] tell when it is
 * replaced.
 */
object TimeFormatterProvider {
    private var formatter = TimeFormatter("H:mm:ss")

    @JvmField
    val onFormatChange = EventDispatcher2()

    /** Callbacks run, after [onFormatChange], each time the format is replaced. */
    @JvmField
    val ticker: MutableSet<() -> Unit> = LinkedHashSet()

    @JvmStatic
    fun getFormatter(): TimeFormatter = formatter

    @JvmStatic
    fun setFormatter(value: TimeFormatter) {
        if (value.pattern == formatter.pattern) return
        formatter = value
        onFormatChange.dispatch()
        ticker.toList().forEach { it() }
    }
}
