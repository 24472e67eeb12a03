/*
 * Checks that a `LandscapeActor` takes its projector and distance from its view's transition until
 * they are set directly. The transition's scale factor of 2 links the two: `worldZ` 500 yields 250
 * meters.
 */
package yo.lib.mp.gl.landscape.actor

import app.gl.ChartTransform
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.testContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class LandscapeActorTest {
    @Test
    fun distanceAndProjectorComeFromTheViewsTransitionUntilSet() {
        // The empty `doInit` lets the landscape be used without loading anything.
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val view = LandscapeView(landscape, LandscapeViewInfo(LandscapeInfo("street")))
        val transition = ChartTransform().apply { scaleFactor = 2f }
        view.setTransition(transition)
        val actor = LandscapeActor(view, DisplayObjectContainer())
        assertSame(transition, actor.projector)
        actor.worldZ = 500f
        // 500 world units at scale factor 2 come out as 250 meters.
        assertEquals(250f, actor.distanceMeters, 0f)
        actor.distanceMeters = 10f
        // Once set directly, the distance is no longer derived from `worldZ`.
        assertEquals(10f, actor.distanceMeters, 0f)
        val own = ChartTransform()
        actor.projector = own
        assertSame(own, actor.projector)
    }
}
