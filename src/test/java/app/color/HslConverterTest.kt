/*
 * Converts 0x3366CC, whose channels are 0.2, 0.4 and 0.8, to hue 220, saturation 0.6 and lightness
 * 0.5, then back to the same RGB, and to white at lightness 1.
 */
package app.color

import org.junit.Assert.assertEquals
import org.junit.Test

class HslConverterTest {
    @Test
    fun convertsToHslAndBack() {
        val hsl = HslConverter.rgbToHsl(0x3366CC, HslColor())
        assertEquals(220f, hsl.hue, 0.5f)
        assertEquals(0.6f, hsl.saturation, 0.01f)
        assertEquals(0.5f, hsl.lightness, 0.01f)
        assertEquals(0x3366CC, HslConverter.hslToRgb(hsl))
        hsl.lightness = 1f
        assertEquals(0xFFFFFF, HslConverter.hslToRgb(hsl))
    }
}
