/*
 * Starts a flipped FrontFigure of scale 2 on a FrameTimer, then steps the timer to check that its
 * clip's x scale stays the negative of its y scale while the y scale grows from 1.5 toward 2.
 */
package core.timing

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import timer.FrameTimer

@RunWith(RobolectricTestRunner::class)
class FrontFigureTest {
    @Test
    fun aFlippedFigureStaysMirroredAsItWalksIn() {
        val layer = DisplayObjectContainer()
        val figure = FrontFigure(layer)
        val frames = FrameTimer()
        figure.ticker = frames
        figure.mc = DisplayObjectContainer()
        figure.scale = 2f
        figure.flipped = true
        figure.start()
        // its first step: a quarter smaller than its full size, mirrored
        assertEquals(-1.5f, figure.mc.scaleX, 0.001f)
        assertEquals(1.5f, figure.mc.scaleY, 0.001f)
        repeat(45) { frames.update(33) } // 1485 ms of the 3000 ms walk in
        assertEquals(-figure.mc.scaleY, figure.mc.scaleX, 0.001f)
        // 1.75 is halfway from 1.5 to 2, matching a walk that is about half done.
        assertEquals(1.75f, figure.mc.scaleY, 0.01f)
    }
}
