/*
 * Checks MathUtils date lines, whose order follows the language, and durations, which show only
 * their largest whole unit.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test

class MathUtilsTest {
    @Test
    fun dateLinesFollowTheLanguageAndDurationsTheirLargestUnit() {
        assertEquals("Monday, June 5", MathUtils.formatDate("June", "Monday", "5", "en_US"))
        assertEquals("Montag, 5 Juni", MathUtils.formatDate("Juni", "Montag", "5", "de"))
        assertEquals("59 s", MathUtils.formatDuration(59))
        assertEquals("1 min", MathUtils.formatDuration(60))
        // Two hours and 59 seconds still reads "2 h", because the smaller units are dropped.
        assertEquals("2 h", MathUtils.formatDuration(2 * 3600 + 59))
        assertEquals("3 d", MathUtils.formatDuration(3 * 86400))
    }
}
