package report

import app.platform.CrashReporter
import rs.core.p
import rs.core.severe

/**
 * Reports errors that the app survives. The context its callers put is kept and written with the
 * next report, and both go on to the crash reporter that the host installs.
 */
object ErrorReporter {
    private val context = LinkedHashMap<String, Any?>()
    private var crashReporter: CrashReporter? = null

    @JvmStatic
    fun setCrashReporter(reporter: CrashReporter?) {
        crashReporter = reporter
    }

    /** The context put since the last report, in the order it came. */
    @JvmStatic
    fun context(): Map<String, Any?> = synchronized(context) { LinkedHashMap(context) }

    @JvmStatic
    fun put(key: String, value: Any?) {
        synchronized(context) { context[key] = value }
        val reporter = crashReporter ?: return
        when (value) {
            is Boolean -> reporter.setBooleanKey(key, value)
            is Int -> reporter.setIntKey(key, value)
            is Long -> reporter.setLongKey(key, value)
            is Float -> reporter.setFloatKey(key, value)
            is Double -> reporter.setFloatKey(key, value.toFloat())
            else -> reporter.setStringKey(key, value?.toString())
        }
    }

    @JvmStatic
    fun putString(key: String, value: String?) = put(key, value)

    @JvmStatic
    fun putFloat(key: String, value: Float) = put(key, value)

    @JvmStatic
    fun putInt(key: String, value: Int) = put(key, value)

    @JvmStatic
    fun putLong(key: String, value: Long) = put(key, value)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = put(key, value)

    @JvmStatic
    fun setString(key: String, value: String?) = put(key, value)

    @JvmStatic
    fun setExtra(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun setCustomKey(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun setContext(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun addContext(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun warn(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun log(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun debug(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun reportValue(key: String, value: Any?) = put(key, value)

    /** The reporter itself, for callers that put several values and then report. */
    @JvmStatic
    val log: ErrorReporter
        get() = this

    /** Writes a line to the log that goes with the next report. */
    @JvmStatic
    fun log(message: String) {
        p("ErrorReporter", message)
        crashReporter?.log(message)
    }

    @JvmStatic
    fun log(e: Throwable) = report(e)

    @JvmStatic
    fun report(e: Throwable) {
        val text = StringBuilder("report: ").append(e)
        synchronized(context) {
            for ((key, value) in context) text.append("\n  ").append(key).append("=").append(value)
            context.clear()
        }
        severe(text.toString())
        crashReporter?.recordException(e)
    }

    @JvmStatic
    fun reportMessage(message: String) = report(IllegalStateException(message))

    @JvmStatic
    fun logException(e: Throwable) = report(e)

    @JvmStatic
    fun reportException(e: Throwable) = report(e)

    @JvmStatic
    fun reportError(e: Throwable) = report(e)

    @JvmStatic
    fun logError(e: Throwable) = report(e)

    @JvmStatic
    fun logError(message: String) = reportMessage(message)

    @JvmStatic
    fun error(e: Throwable) = report(e)

    /** Asks the crash reporter to send the reports it holds now rather than at the next start. */
    @JvmStatic
    fun send() {
        crashReporter?.sendUnsentReports()
    }
}
