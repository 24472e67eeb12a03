package village

import app.village.VillageLandscape
import grandpa.GrandpaWander
import grandpa.GrandpaWell
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The Village's grandpa walking to his well: a step event of his walk (the stand-in skeleton has none, so one is added
 * as the real walk has) reaches his step listeners and sound, though his walk also plays a hand track.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class VillageActorStepStartTest {
    @Test
    fun walkSteps() {
        StartTest.log()
        val (main, _) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()?.grandpa?.let { it.isLoaded && it.isWorldVisible && it.script is GrandpaWander } }.getOrNull() == true }
        val grandpa = checkNotNull(arena()).grandpa
        val steps = ArrayList<Int>()
        val well = GrandpaWell()
        val wander = GrandpaWander()
        grandpa.requireStage().renderer.threadController.post {
            grandpa.spineObject.stateData.addEvent("walk/0", 5, "step")
            grandpa.events.addListener { steps += it }
            wander.setActor(grandpa)
            well.setActor(grandpa)
            wander.runScript(well)
            grandpa.runScript(wander)
        }
        StartTest.runUntil { well.started }
        repeat(4) { StartTest.runUntil { well.isFinished() || well.isFailed() } }
        assertTrue("the well scene did not play through", well.isFinished())
        assertTrue("no step of his walk was heard", steps.isNotEmpty())
    }
}
