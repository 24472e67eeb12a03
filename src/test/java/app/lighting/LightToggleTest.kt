/*
 * Binds a LightToggle to a container whose children are named light_on, light_off and glow, then
 * switches the test context between a dark light and full white daylight. apply() is called after
 * each setLight and before visibility is read, so the toggle's reaction is expected to arrive
 * through that call.
 */
package app.lighting

import app.thunder.testContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class LightToggleTest {
    @Test
    fun lampAndGlowShowUnshadedWhileDarkAndTheOffLampInDaylight() {
        val context = testContext()
        val container = DisplayObjectContainer()
        for (name in listOf("light_on", "light_off", "glow")) {
            container.addChild(DisplayObjectContainer().also { it.name = name })
        }
        LightToggle(context, 100f).bind(container)
        val on = container.getChildByName("light_on")
        val off = container.getChildByName("light_off")
        context.setLight(0x404040, true)
        context.apply()
        assertTrue(on.isVisible && container.getChildByName("glow").isVisible)
        assertFalse(off.isVisible)
        // The first entry of light_on's colour transform stays at 1, which means the dark light
        // leaves it unshaded.
        assertEquals(1f, on.requestColorTransform()[0], 0f)
        context.setLight(0xffffff, false)
        context.apply()
        assertTrue(off.isVisible && !on.isVisible)
    }
}
