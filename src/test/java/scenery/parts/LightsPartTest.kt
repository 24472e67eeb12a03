/*
 * Checks that LightsPart shows the lights child of its street_lights container only while the
 * context reports the lamps on. The landscape holds street_lights with a child named lights, and
 * the part is added to the root part. Visibility is read after init and attach, then again after a
 * time-change delta.
 */
package scenery.parts

import app.landscape4.LandscapeView2
import app.thunder.ContextDelta
import app.thunder.testContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class LightsPartTest {
    @Test
    fun lightsShowOnlyWhileTheLampsAreOn() {
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        val context = testContext()
        landscape.context = context
        val lights = DisplayObjectContainer().apply { name = "lights" }
        landscape.addChild(DisplayObjectContainer().apply { name = "street_lights"; addChild(lights) })
        landscape.rootPart.addChild(LightsPart("street_lights"))
        // The lamps are set off before init, so attaching starts with the lights hidden.
        context.setLight(0xffffff, false)
        landscape.rootPart.init()
        landscape.rootPart.attach()
        assertFalse(lights.isVisible)

        context.setLight(0x303050, true)
        // After the light is changed to a lamps-on state, a delta with timeChanged set is applied,
        // and the lights then show.
        landscape.rootPart.applyDelta(ContextDelta().apply { timeChanged = true })
        assertTrue(lights.isVisible)
    }
}
