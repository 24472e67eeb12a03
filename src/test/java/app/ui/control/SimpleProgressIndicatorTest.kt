package app.ui.control

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.ColorRectangle

@RunWith(RobolectricTestRunner::class)
class SimpleProgressIndicatorTest {
    @Test
    fun theBarFillsItsShareOfTheTrackInsideThePadding() {
        val indicator = SimpleProgressIndicator()
        indicator.setSize(200f, 10f)
        val bar = indicator.getChildAt(1) as ColorRectangle
        // the track is the width less the padding on both sides, 196 at the default padding 2
        indicator.setProgress(50f)
        indicator.validate()
        assertEquals(98f, bar.width, 0.001f)
        indicator.setProgress(1f)
        indicator.validate()
        assertEquals(1.96f, bar.width, 0.001f)
    }
}
