package app.platform

/**
 * A crash reporting service: custom keys, log lines and non-fatal exceptions that go with the
 * next crash report.
 */
interface CrashReporter {
    fun setStringKey(key: String, value: String?)
    fun setIntKey(key: String, value: Int)
    fun setLongKey(key: String, value: Long)
    fun setFloatKey(key: String, value: Float)
    fun setBooleanKey(key: String, value: Boolean)
    fun recordException(e: Throwable)
    fun log(string: String)
    fun sendUnsentReports()
}
