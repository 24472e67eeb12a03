package app.util

import android.util.Log
import rs.core.MpLogger

/**
 * Tagged log lines at the usual levels; [log] and [trace] fill the message's %s places with the
 * arguments.
 */
object TraceLog {
    @JvmStatic
    fun d(tag: String, message: String) = MpLogger.write(Log.DEBUG, tag, message)

    @JvmStatic
    fun i(tag: String, message: String) = MpLogger.write(Log.INFO, tag, message)

    @JvmStatic
    fun w(tag: String, message: String) = MpLogger.write(Log.WARN, tag, message)

    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) = MpLogger.write(Log.DEBUG, tag, if (args.isEmpty()) message else String.format(message, *args))

    @JvmStatic
    fun trace(tag: String, message: String, vararg args: Any?) = MpLogger.write(Log.VERBOSE, tag, if (args.isEmpty()) message else String.format(message, *args))
}
