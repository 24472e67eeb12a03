package logging

import java.util.Locale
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

    /** GL views: a pause waits for the renderer to report it; the GL context is kept over a pause. Nothing sets them. */
    @JvmField
    var SKIP_SUPER_PAUSE: Boolean = false

    @JvmField
    var PRESERVE_CONTEXT_ON_PAUSE: Boolean = false

    @JvmStatic
    fun log(message: String) {
        if (enabled) p(message)
    }

    /** Logs [message] under [tag]; with [args] the message is a format for them. */
    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) {
        if (enabled) p(tag, format(message, args))
    }

    @JvmStatic
    fun info(tag: String, message: String, vararg args: Any?) = log(tag, message, *args)

    @JvmStatic
    fun info(message: String) = log(message)

    @JvmStatic
    fun debug(message: String) {
        if (debugEnabled) log(message)
    }

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        if (debugEnabled) log(tag, message, *args)
    }

    private fun format(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else String.format(Locale.US, message, *args)

    @JvmStatic
    fun warn(message: String) {
        if (enabled) p("warning: $message")
    }

    @JvmStatic
    fun error(message: String) {
        severe(message)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        severe("$tag: $message")
    }

    @JvmStatic
    fun error(e: Throwable) {
        severe(e.toString() + "\n" + e.stackTraceToString())
    }

    @JvmStatic
    fun logException(e: Throwable) = error(e)
}
