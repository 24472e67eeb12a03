/*
 * Drives a HorseActor made from placeholder clips with main-looper time. It checks that a two-step
 * HorseStepScript plays half of the walk clip per step, records the leg phase after each step and
 * then finishes. It also checks that a graze with no duration runs again after being turned off
 * and on.
 */
package app.horse.script

import app.horse2.HorseActor
import app.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureRegion
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HorseStepScriptTest {
    /**
     * Every default clip gets its spec's frame count and name, with a single shared region
     * repeated for each frame. The clips therefore have real lengths without image data.
     */
    private fun horse(): HorseActor {
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable = false
            init { threadController = Clock.threadController() }
        }
        val region = TextureRegion(Texture(MpTextureManager(renderer)))
        val clips = HorseActor.getDefaultClips().map { spec ->
            MovieClip(Array(spec.frameCount) { region }).also { it.name = spec.name }
        }.toTypedArray()
        return HorseActor(0, clips)
    }

    @Test
    fun eachStepPlaysOneHalfOfTheWalkClipAndSwitchesTheLeg() {
        val horse = horse()
        val legs = mutableListOf<Int>()
        val script = HorseStepScript(horse)
        // Two steps, each of which calls onStepFinish, so two phases get recorded.
        script.stepsLeft = 2
        script.onStepFinish = { legs.add(horse.walkPhase) }
        script.start()
        // A standing horse (phase 0) starts on the second half: frames 17..32 of the 33-frame walk.
        val walk = horse.trackStack.requireTrack("walk").getClip()
        assertEquals(17, walk.currentFrame)
        // Advances the main looper by 16 × 34 = 544 ms, after which exactly one step is asserted
        // finished, with phase 1 and the clip at frame 2.
        ShadowLooper.idleMainLooper(16 * 34L, TimeUnit.MILLISECONDS)
        assertEquals(listOf(1), legs)
        assertEquals(2, walk.currentFrame)
        // Two more seconds cover the second step. The phase recorded is 2 and the clip rests at
        // frame 16, the end of the first half.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(listOf(1, 2), legs)
        assertEquals(16, walk.currentFrame)
        assertTrue(script.isFinished())
    }

    @Test
    fun grazingWithoutADurationIsPausedAndResumed() {
        val horse = horse()
        // head down and walking: the graze plays at once, with no timer since no duration is set
        horse.isHeadDown = true
        horse.walkDirection = 1
        val graze = GrazeBehavior(horse)
        graze.start()
        // Turning it off and on again must leave the graze running.
        graze.isActive = false
        graze.isActive = true
        assertTrue(graze.isRunning)
    }
}
