package rs.core

import android.util.Log
import app.util.AdsState
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Logging of the whole program. Every line goes to the platform log (android.util.Log) under
 * [TAG] or the tag given; while [logToString] is on the lines are also kept in [log], which error
 * reports attach through [buildLimitedLog].
 */
object MpLogger {
    const val TAG = "rs"

    /**
     * Debug mode: extra logging and debug menus are on.
     */
    var rd = false

    /**
     * When on, each logged line is also appended to [log].
     */
    @JvmField
    var logToString = false

    @JvmField
    val log = StringBuilder()

    @JvmStatic
    fun write(priority: Int, tag: String?, message: String?) {
        val t = tag ?: TAG
        val text = message ?: "null"
        Log.println(priority, t, text)
        if (logToString) {
            synchronized(log) {
                log.append(t).append(": ").append(text).append('\n')
            }
        }
    }

    /**
     * The last [limit] characters of [log].
     */
    @JvmStatic
    @JvmOverloads
    fun buildLimitedLog(limit: Int = 10000): String {
        synchronized(log) {
            if (log.length <= limit) return log.toString()
            return log.substring(log.length - limit)
        }
    }
}

fun p(message: String?) = MpLogger.write(Log.DEBUG, null, message)

fun p(tag: String?, message: String?) = MpLogger.write(Log.DEBUG, tag, message)

fun log(message: String?) = p(message)

fun log(tag: String?, message: String?) = p(tag, message)

fun printLog(message: String?) = p(message)

fun pCompact(message: String?) = p(message)

fun logMessage(message: String?) = p(message)

fun logMessage(tag: String?, message: String?) = p(tag, message)

fun mpLog(tag: String?, message: String?) = p(tag, message)

fun logWithTag(tag: String?, message: String?) = p(tag, message)

fun logTagged(tag: String?, message: String?) = p(tag, message)

fun d(tag: String?, message: String?) = MpLogger.write(Log.DEBUG, tag, message)

fun logDebug(message: String?) = d(null, message)

fun logDebug(tag: String?, message: String?) = d(tag, message)

fun v(tag: String?, message: String?) = MpLogger.write(Log.VERBOSE, tag, message)

fun info(message: String?) = MpLogger.write(Log.INFO, null, message)

fun info(tag: String?, message: String?) = MpLogger.write(Log.INFO, tag, message)

fun logInfo(message: String?) = info(message)

fun logInfo(tag: String?, message: String?) = info(tag, message)

/**
 * Reports something that must not happen and returns, so that the caller goes on: the message is
 * logged at error level with the stack of the call.
 */
fun severe(message: String?) {
    MpLogger.write(Log.ERROR, null, message + "\n" + formatStackTrace(Exception("severe")))
}

fun severe(e: Throwable) {
    MpLogger.write(Log.ERROR, null, formatStackTrace(e))
}

/**
 * A failed assertion that analytics should count: it is logged as [severe] and sent as an
 * analytics event.
 */
@JvmOverloads
fun analyticsAssert(action: String, label: String? = null) = AdsState.analyticsAssertWithLabel(action, label)

/**
 * The stack trace as text; with [skipOwnFrame] the first frame, the place where the throwable was
 * made to record a stack, is left out.
 */
@JvmOverloads
fun formatStackTrace(e: Throwable, skipOwnFrame: Boolean = false): String {
    if (skipOwnFrame && e.stackTrace.isNotEmpty()) {
        val original = e.stackTrace
        e.stackTrace = original.copyOfRange(1, original.size)
        try {
            return formatStackTrace(e)
        } finally {
            e.stackTrace = original
        }
    }
    val writer = StringWriter()
    e.printStackTrace(PrintWriter(writer))
    return writer.toString()
}

fun getCompactLog(): String = MpLogger.buildLimitedLog(2000)
