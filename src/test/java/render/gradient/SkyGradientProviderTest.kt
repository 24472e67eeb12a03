package render.gradient

import app.color.ColorUtil
import gradient.ColorStop
import org.junit.Assert.assertEquals
import org.junit.Test

class SkyGradientProviderTest {
    private fun colors(elevation: Float): List<Int> {
        @Suppress("UNCHECKED_CAST")
        val stops = SkyGradientProvider().getPoints(elevation) as List<ColorStop>
        return stops.map { it.color }
    }

    @Test
    fun skyStopsFollowTheSunElevation() {
        // High sun: the day sky, from its top colour to its horizon colour.
        assertEquals(listOf(420299, 9492735), colors(25f))
        // Between the knots at 3 and 6 degrees the stops are paired and blended halfway; the
        // repeated horizon stop at 3 degrees is skipped.
        assertEquals(
            listOf(ColorUtil.interpolate(4746901, 350900, 0.5f), ColorUtil.interpolate(16094051, 8897475, 0.5f)),
            colors(4.5f)
        )
    }
}
