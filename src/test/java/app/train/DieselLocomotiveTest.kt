/*
 * Builds a bare landscape view and a locomotive display tree, attaches a diesel locomotive to a
 * train, and checks that the train's length becomes 456.7 scaled by the view's scale factor.
 */
package app.train

import app.creature.CreatureContext
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.testContext
import man.script.Adult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class DieselLocomotiveTest {
    @Test
    fun theLocomotiveLaysItsLengthIntoTheTrain() {
        // The landscape stub's empty doInit skips its own setup, so only the context set below is
        // needed.
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val view = LandscapeView(landscape, LandscapeViewInfo(LandscapeInfo("train")))
        view.context = landscape.context
        val body = DisplayObjectContainer()
        // The body holds children named color1, color2 and top, and the locomotive holds the body
        // and a glass part.
        for (name in listOf("color1", "color2", "top")) body.addChild(DisplayObjectContainer().also { it.name = name })
        val loco = DisplayObjectContainer()
        body.name = "body"
        loco.addChild(body)
        loco.addChild(DisplayObjectContainer().also { it.name = "glass" })
        val crew = object : CreatureContext() {}
        crew.landscapeView = view
        val train = Train(view, "diesel")

        train.attachLocomotive(DieselLocomotive(train, view, loco, Adult(crew), DisplayObjectContainer()))

        // The expected length is compared within 0.001, so float rounding in the scaling does not
        // fail the check.
        assertEquals(456.7f * view.getScaleFactor(), train.getLength(), 1e-3f)
    }
}
