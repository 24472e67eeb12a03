/*
 * Checks how LeapInfoBuilder turns a start and an end temperature into a LeapInfo's texts, icons
 * and getTimestamp colour. The helper build feeds one Span and a city name to the builder and
 * returns what buildInfo produces. Each assertion then fixes one case by the direction and size of
 * the change.
 */
package app.measure

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LeapInfoBuilderTest {
    /**
     * Only the two temperature values vary between calls; the Span's two times and the city stay
     * fixed, so every bottom text ends in Oslo.
     */
    private fun build(startValue: Float, endValue: Float): LeapInfo {
        val builder = LeapInfoBuilder()
        builder.setSource(Span(1_800_000_000_000L, startValue, 1_799_900_000_000L, endValue))
        builder.setCityName("Oslo")
        return builder.buildInfo()
    }

    @Test
    fun startBelowEndIsCoolingAndAboveIsWarmingWithTheSeasonsColour() {
        // A rise of 5 (-3 to 2) is reported as cooling and a drop of 8 (28 to 20) as warming, each
        // with its own colour; the last case, 5 to 8, a rise of 3, keeps the neutral colour.
        val frost = build(-3f, 2f)
        assertEquals("Cooling expected tomorrow", frost.getTopText())
        assertEquals(R.drawable.ic_tem_fall, frost.getCurrentTemp())
        assertEquals(R.drawable.ic_tem_fall_notification, frost.getReferenceTemp())
        assertEquals(Color.parseColor("#54a0c7"), frost.getTimestamp())
        // The bottom text carries the start value, so -3 gives About -3°C.
        assertEquals("About -3°C Oslo", frost.getBottomText())

        val heat = build(28f, 20f)
        assertEquals("Warming expected tomorrow", heat.getTopText())
        assertEquals(R.drawable.ic_tem_rise_notification, heat.getReferenceTemp())
        assertEquals(Color.parseColor("#e88f5f"), heat.getTimestamp())

        // a mild change keeps the neutral colour
        assertEquals(Color.parseColor("#8b9faf"), build(5f, 8f).getTimestamp())
    }
}
