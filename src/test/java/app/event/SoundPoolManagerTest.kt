/*
 * Checks that the pool made by SoundFactory clamps volume and pan when it plays a path, and that a
 * later play of the same path reuses that one sound and replaces its values.
 */
package app.event

import app.sound.SoundFactory
import app.sound.SoundManager
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoundPoolManagerTest {
    @Test
    fun playSoundClampsVolumeAndPanOnTheOneSoundOfItsPath() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val pool = SoundFactory.createPool(object : SoundManager("sounds") {})
        // Out-of-range input: 1.5 is asserted to end up as volume 1 and -2 as pan -1.
        pool.playSound("core/light_switch", 1.5f, -2f, 0)
        val sound = pool.loadSound("core/light_switch")
        assertEquals(1f, sound.getVolume())
        assertEquals(-1f, sound.getPan())
        // Called without the last argument. The in-range values 0.1 and 0.5 are asserted
        // unchanged, on the same object that loadSound returned before.
        pool.playSound("core/light_switch", 0.1f, 0.5f)
        assertSame(sound, pool.loadSound("core/light_switch"))
        assertEquals(0.1f, sound.getVolume())
        assertEquals(0.5f, sound.getPan())
        pool.dispose()
    }
}
