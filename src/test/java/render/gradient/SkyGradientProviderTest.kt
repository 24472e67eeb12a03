package render.gradient

import app.color.ColorUtil
import gradient.ColorStop
import org.junit.Assert.assertEquals
import org.junit.Test

class SkyGradientProviderTest {
    /** The sky stops leave alpha out, so each stop takes ColorStop's default alpha of 100. */
    @Test
    fun skyStopsTakeTheDefaultAlpha() {
        @Suppress("UNCHECKED_CAST")
        val stops = SkyGradientProvider().getPoints(-11f) as List<ColorStop>
        assertEquals(100f, stops[0].alpha, 0f)
        assertEquals(100f, stops.last().alpha, 0f)
    }

    /** Between the knots at 3 and 6 degrees the stops pair up and blend; 3's repeated horizon stop is skipped. */
    @Test
    fun skyStopsFollowTheSunElevation() {
        @Suppress("UNCHECKED_CAST")
        val colors = (SkyGradientProvider().getPoints(4.5f) as List<ColorStop>).map { it.color }
        assertEquals(listOf(ColorUtil.interpolate(4746901, 350900, 0.5f), ColorUtil.interpolate(16094051, 8897475, 0.5f)), colors)
    }
}
