/*
 * Checks that the widget's font size for its text falls from 22 towards 14 as the width allowed
 * for it shrinks. A width of 0 is treated like an unbounded one.
 */
package app.widget2

import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MiniWidgetLayoutTest {
    /** Unknown or roomy width: the largest size (22 dp); too narrow: shrunk, but never below the smallest (14 dp). */
    @Test
    fun fontShrinksToFitDownToTheSmallestSize() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val layout = MiniWidgetLayout()
        layout.text = "+25°"
        layout.availableWidth = 0
        layout.updateFontSize()
        assertEquals(22, layout.fontSize)
        layout.availableWidth = 1000
        layout.updateFontSize()
        assertEquals(22, layout.fontSize)
        // A width of 1 can't fit the text, so the size stops at the floor of 14.
        layout.availableWidth = 1
        layout.updateFontSize()
        assertEquals(14, layout.fontSize)
    }
}
