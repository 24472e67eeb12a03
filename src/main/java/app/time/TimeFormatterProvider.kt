package app.time

import rs.core.event.EventDispatcher2

/**
 * The app's current clock format; [onFormatChange] tells when it is replaced.
 */
object TimeFormatterProvider {
    private var formatter = TimeFormatter("H:mm:ss")

    @JvmField
    val onFormatChange = EventDispatcher2()

    @JvmStatic
    fun getFormatter(): TimeFormatter = formatter

    @JvmStatic
    fun setFormatter(value: TimeFormatter) {
        if (value.pattern == formatter.pattern) return
        formatter = value
        onFormatChange.dispatch()
    }
}
