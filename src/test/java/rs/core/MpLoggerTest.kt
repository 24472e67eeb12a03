/*
 * Checks the top-level logging helpers. severe writes an error to the Android log together with
 * the caller's stack. p and log write tagged lines, which are also kept in MpLogger's shared
 * buffer while logToString is on. formatStackTrace can drop the first frame. Because logToString
 * and the buffer are shared, tearDown resets both after every test.
 */
package rs.core

import android.util.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MpLoggerTest {
    @After
    fun tearDown() {
        MpLogger.logToString = false
        MpLogger.log.setLength(0)
    }

    @Test
    fun severeReturnsAndLogsAnErrorWithTheCallersStack() {
        ShadowLog.clear()
        // Expected to log the message, then a newline, then the stack that includes this test
        // method.
        severe("broken value")
        severe(IllegalStateException("bad state"))
        val errors = ShadowLog.getLogs().filter { it.type == Log.ERROR }
        assertEquals(2, errors.size)
        assertTrue(errors[0].msg.startsWith("broken value\n"))
        assertTrue(errors[0].msg.contains("MpLoggerTest.severeReturnsAndLogsAnErrorWithTheCallersStack"))
        assertTrue(errors[1].msg.contains("IllegalStateException: bad state"))
    }

    @Test
    fun taggedLinesAreKeptOnlyWhileLoggingToString() {
        // Logged while logToString is still off, so it must not appear in the buffer read below.
        p("before")
        MpLogger.logToString = true
        p("Tag", "one")
        log("two")
        assertEquals("Tag: one\nrs: two\n", MpLogger.buildLimitedLog())
        // With a limit of 8 only the newest line fits. "rs: two\n" is 8 characters, and also
        // keeping "Tag: one\n" would add 9 more.
        assertEquals("rs: two\n", MpLogger.buildLimitedLog(8))
        // The line also reaches the Android log under its own tag, and the message there does not
        // repeat the tag.
        assertEquals("one", ShadowLog.getLogsForTag("Tag").single().msg)
    }

    @Test
    fun formatStackTraceCanSkipTheFrameThatMadeTheThrowable() {
        val e = Exception("made here")
        val full = formatStackTrace(e)
        val skipped = formatStackTrace(e, true)
        val firstFrame = e.stackTrace[0].toString()
        assertTrue(full.contains(firstFrame))
        assertTrue(!skipped.contains(firstFrame))
        assertTrue(skipped.contains(e.stackTrace[1].toString()))
    }
}
