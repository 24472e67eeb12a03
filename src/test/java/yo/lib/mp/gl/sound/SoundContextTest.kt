/*
 * Checks that a `SoundContext` pauses and resumes its added sounds with `isEnabled`, and that
 * `dispose` disposes both the sounds and the registered pool.
 */
package yo.lib.mp.gl.sound

import app.sound.SoundFactory
import app.thunder.testContext
import app.util.AppContextHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoundContextTest {
    @Test
    fun registeredSoundsFollowTheEnabledStateAndGoWithTheContext() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val landscape = testContext()
        val context = SoundContext(landscape.soundManager, landscape)
        val pool = SoundFactory.createPool(landscape.soundManager)
        context.registerPool(pool)
        // Disabled before the sound is added, so the sound must start out paused.
        context.isEnabled = false
        val sound = pool.loadSound("core/brook_loop.ogg")
        context.addSound(sound)
        // The paused state is read from the tail of the sound's `toString`.
        assertTrue(context.isMuted() && sound.toString().endsWith("isPaused=true"))
        context.isEnabled = true
        assertTrue(sound.toString().endsWith("isPaused=false"))
        context.dispose()
        assertTrue(sound.isDisposed() && pool.isDisposed())
    }
}
