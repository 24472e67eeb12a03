package app.landscape4

import app.geometry.Vec2
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HorizonLineTest {
    private val line = HorizonLine(arrayOf(Vec2(0f, 10f), Vec2(4f, 30f), Vec2(8f, 30f)))

    @Test
    fun aPointHitsWhenItsYIsPastTheSegmentAtItsX() {
        // at x 1 the first segment is at 10 + 1 * 20 / 4 = 15; y grows downwards
        assertTrue(line.isAboveHorizon(Vec2(1f, 16f)))
        assertFalse(line.isAboveHorizon(Vec2(1f, 14f)))
        assertTrue(line.isAboveHorizon(Vec2(6f, 31f)))
        assertFalse(line.isAboveHorizon(Vec2(9f, 100f))) // outside every segment
    }
}
