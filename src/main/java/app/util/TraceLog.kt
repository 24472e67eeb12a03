package app.util

import android.util.Log
import rs.core.MpLogger

/**
 * Tagged log lines at the usual levels; [log] and [trace] fill the message's %s places with the
 * arguments.
 */
object TraceLog {
    /** Off, the radar's trace lines ([log], [logVerbose]) are not written. */
    @JvmStatic
    var enabled = true

    /** On, [logVerbose] lines are written too. */
    @JvmStatic
    var verbose = false

    @JvmStatic
    fun d(tag: String, message: String, vararg args: Any?) = MpLogger.write(Log.DEBUG, tag, if (args.isEmpty()) message else String.format(message, *args))

    @JvmStatic
    fun i(tag: String, message: String, vararg args: Any?) = MpLogger.write(Log.INFO, tag, if (args.isEmpty()) message else String.format(message, *args))

    @JvmStatic
    fun w(tag: String, message: String) = MpLogger.write(Log.WARN, tag, message)

    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) = if (enabled) MpLogger.write(Log.DEBUG, tag, if (args.isEmpty()) message else String.format(message, *args)) else Unit

    @JvmStatic
    fun logVerbose(tag: String, message: String, vararg args: Any?) = if (enabled && verbose) MpLogger.write(Log.VERBOSE, tag, if (args.isEmpty()) message else String.format(message, *args)) else Unit

    @JvmStatic
    fun trace(tag: String, message: String, vararg args: Any?) = MpLogger.write(Log.VERBOSE, tag, if (args.isEmpty()) message else String.format(message, *args))
}
