/*
 * Builds a FrameBuffer on a Stage2 that is not rendered, adds two attachments and swaps them. It
 * checks that the two textures change slots as the same objects, and that resizing the buffer
 * changes those same texture objects.
 */
package app.gl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.util.Clock
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage2

@RunWith(RobolectricTestRunner::class)
class FrameBufferTest {
    @Test
    fun particleStatePingPongsBetweenOwnedTexturesThatFollowTheBufferSize() {
        // Uses MpTextureManager, an empty initialize and the Clock's thread controller, so that
        // textures can be made with no rendering.
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable = false
            init { threadController = Clock.threadController() }
        }
        val buffer = FrameBuffer(renderer, 128, 128)
        buffer.addAttachment(0, 4, 1, 1)
        buffer.addAttachment(1, 4, 1, 1)
        val first = buffer.getTexture(0)
        val second = buffer.getTexture(1)
        // After the swap each slot must hold the other's texture, checked by identity and not by
        // equality.
        buffer.swapAttachments(0, 1)
        assertSame(second, buffer.getTexture(0))
        assertSame(first, buffer.getTexture(1))

        // The textures fetched before the resize are asserted to report 32, so resizing updates
        // the objects callers already hold.
        buffer.resize(32, 32)
        assertEquals(32f, first!!.width)
        assertEquals(32f, second!!.height)
    }
}
