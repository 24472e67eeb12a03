package render.gradient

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
}
