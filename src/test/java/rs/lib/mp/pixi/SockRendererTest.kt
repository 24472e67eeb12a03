/*
 * Checks SockRenderer playing a three-frame MovieClip at 10 frames a second on the main looper's
 * clock. The non-rendering Stage2 takes the clock's thread controller. The test advances
 * Robolectric's main looper by fixed spans and reads the clip's current frame while looping, while
 * paused, and after looping is switched off.
 */
package rs.lib.mp.pixi

import app.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SockRendererTest {
    @Test
    fun playsTheFramesAtFpsLoopingOrStoppingAtTheLastAndHoldsWhilePaused() {
        val stage = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable = false
            init { threadController = Clock.threadController() }
        }
        val manager = MpTextureManager(stage)
        val clip = MovieClip(Array(3) { TextureRegion(Texture(manager)) })
        val renderer = SockRenderer(clip)
        renderer.setLoop(true)
        renderer.fps = 10
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(0, clip.currentFrame)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(1, clip.currentFrame)
        renderer.setPaused(true)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // While paused for 500 ms the frame holds at 1.
        assertEquals(1, clip.currentFrame)
        renderer.setLoop(false)
        renderer.setPaused(false)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        // With looping off, a full second of play ends on the last frame, index 2, instead of
        // wrapping back to 0.
        assertEquals(2, clip.currentFrame)
    }
}
