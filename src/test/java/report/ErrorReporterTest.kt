/*
 * Drives the static ErrorReporter through a recording CrashReporter. It checks that context values
 * are kept locally and also forwarded as keys, and that a report hands over the exception and
 * empties the context. The attached reporter is process-wide state, so the @After step detaches
 * the fake to keep it out of later tests.
 */
package report

import app.platform.CrashReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorReporterTest {
    /**
     * Keeps every key and exception it receives so the test can compare them with ErrorReporter's
     * own view of the context.
     */
    private class RecordingReporter : CrashReporter {
        val keys = LinkedHashMap<String, Any?>()
        val exceptions = ArrayList<Throwable>()
        override fun setStringKey(key: String, value: String?) { keys[key] = value }
        override fun setIntKey(key: String, value: Int) { keys[key] = value }
        override fun setLongKey(key: String, value: Long) { keys[key] = value }
        override fun setFloatKey(key: String, value: Float) { keys[key] = value }
        override fun setBooleanKey(key: String, value: Boolean) { keys[key] = value }
        override fun recordException(e: Throwable) { exceptions.add(e) }
        override fun log(string: String) {}
        override fun sendUnsentReports() {}
    }

    @After
    fun reset() {
        ErrorReporter.setCrashReporter(null)
    }

    @Test
    fun keepsTheContextPutAndSendsItWithTheNextReport() {
        ErrorReporter.report(IllegalStateException("context left by earlier tests")) // a report clears it
        val crash = RecordingReporter()
        ErrorReporter.setCrashReporter(crash)
        ErrorReporter.put("url", "http://example.invalid/weather")
        ErrorReporter.putFloat("zoom", 1.5f)
        ErrorReporter.putBoolean("geo", true)
        ErrorReporter.put("count", 3)
        // A null value is kept as a key mapped to null rather than dropped, as the expected map
        // shows.
        ErrorReporter.put("id", null)
        assertEquals(
            mapOf("url" to "http://example.invalid/weather", "zoom" to 1.5f, "geo" to true, "count" to 3, "id" to null),
            ErrorReporter.context()
        )
        // Each put is passed on at once to the attached reporter, so its keys equal the context
        // before any report is sent.
        assertEquals(ErrorReporter.context(), crash.keys)

        val e = IllegalStateException("clientItem missing")
        ErrorReporter.report(e)
        assertEquals(listOf<Throwable>(e), crash.exceptions)
        assertTrue(ErrorReporter.context().isEmpty())
    }
}
