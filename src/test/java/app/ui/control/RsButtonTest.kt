/*
 * Checks that in a left-to-right layout the start padding becomes the left padding and the end
 * padding the right padding, with 8 and 12 as the sample values.
 */
package app.ui.control

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RsButtonTest {
    @Test
    fun startPaddingIsOnTheLeftAndEndPaddingOnTheRightLeftToRight() {
        val button = RsButton()
        button.setStartPadding(8f)
        button.setEndPadding(12f)
        assertEquals(8f, button.paddingLeft, 0f)
        assertEquals(12f, button.paddingRight, 0f)
    }
}
