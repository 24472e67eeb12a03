package logging

import rs.core.p
import rs.core.severe

/**
 * Tagged logging for the Android side of the app. Debug lines are written only while
 * [debugEnabled] is set, all lines only while [enabled] is set.
 */
object Logger {
    @JvmField
    var enabled: Boolean = true

    @JvmField
    var debugEnabled: Boolean = false

    @JvmField
    var verbose: Boolean = false

    @JvmField
    var traceEnabled: Boolean = false

    @JvmField
    var fileLogging: Boolean = false

    @JvmStatic
    fun log(message: String) {
        if (enabled) p(message)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        if (enabled) p(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) = log(tag, message)

    @JvmStatic
    fun debug(tag: String, message: String) {
        if (debugEnabled) log(tag, message)
    }

    @JvmStatic
    fun debugFormat(tag: String, format: String, vararg args: Any?) {
        if (debugEnabled) log(tag, String.format(format, *args))
    }

    @JvmStatic
    fun warn(message: String) {
        if (enabled) p("warning: $message")
    }

    @JvmStatic
    fun error(message: String) {
        severe(message)
    }

    @JvmStatic
    fun error(e: Throwable) {
        severe(e.toString() + "\n" + e.stackTraceToString())
    }

    @JvmStatic
    fun logException(e: Throwable) = error(e)
}
