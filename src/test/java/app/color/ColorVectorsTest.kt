/*
 * Checks, on hand-worked channel values, how a tint vector and a front-colour cover combine by
 * multiply, and checks the ColorUtil and ColorSpline helpers.
 */
package app.color

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorVectorsTest {
    @Test
    fun transformsChainAndCover() {
        val tint = ColorVectors.createVector()
        ColorVectors.setTint(tint, 0x808080)
        val cover = ColorVectors.createVector()
        ColorVectors.setFrontColor(cover, 0xFF0000, 0.5f)
        // tint, then half covered with red: red channel 0.5 * 0.502 + 0.5
        val out = ColorVectors.multiply(tint, cover, FloatArray(8))
        // 0x80 / 255 = 0.502, halved, gives the 0.251 factor; out[4] holds the added 0.5 of red
        // and out[5] the 0 of green.
        assertEquals(0.251f, out[0], 0.001f)
        assertEquals(0.5f, out[4], 0.001f)
        assertEquals(0f, out[5], 0.001f)
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f), ColorVectors.createVector(0f), 0f)
    }

    @Test
    fun colourArithmetic() {
        assertEquals(0x7F7F7F, ColorUtil.interpolate(0x000000, 0xFEFEFE, 0.5f))
        // Channels multiply as fractions of 255: 0xFF × 0x80 gives 0x80, 0x80 × 0x80 gives 0x40,
        // and 0x40 × 0x80 gives 0x20.
        assertEquals(0x804020, ColorUtil.multiply(0xFF8040, 0x808080))
        assertEquals(0xFFFFFFFF.toInt(), ColorUtil.withAlpha(0xFFFFFF))
        // 255 × (1 − 0.498) = 128.01, which rounds to 0x80.
        assertEquals(0x808080, ColorUtil.adjustBrightness(0xFFFFFF, -0.498f))
        assertEquals(0xFF, ColorUtil.adjustBrightness(0x0000FF, 0.5f) and 0xFF)
        val spline = ColorSpline(arrayOf(app.spline.CurvePoint(0f, 0x000000), app.spline.CurvePoint(10f, 0x0000FE)))
        assertEquals(0x00007F, spline.valueAt(5f))
    }
}
