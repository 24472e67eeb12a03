/*
 * Starts the main screen, switches to the village landscape and waits for its arena's grandpa to
 * be loaded, visible and on a GrandpaWander. It then posts to the renderer's thread a new wander
 * that runs the pull-ups scene and hands that wander to him. The test passes once the scene has
 * started and then finished rather than failed.
 */
package grandpa

import app.village.VillageLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The Village's grandpa on his wander, handed the pull-ups: he does them on the branch of the orchard's tree (VillageArena.orchard), through. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class GrandpaPullupsStartTest {
    @Test
    fun grandpaDoesHisPullupsOnTheOrchardsTree() {
        StartTest.log()
        val (main, _) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()?.grandpa?.let { it.isLoaded && it.isWorldVisible && it.script is GrandpaWander } }.getOrNull() == true }
        val grandpa = checkNotNull(arena()).grandpa
        val wander = GrandpaWander()
        val scene = GrandpaPullups()
        // The scripts are wired on the renderer's thread rather than the test's.
        grandpa.requireStage().renderer.threadController.post {
            wander.setActor(grandpa)
            scene.setActor(grandpa)
            wander.runScript(scene)
            grandpa.runScript(wander)
        }
        StartTest.runUntil { scene.started }
        // Four rounds of runUntil give the scene time to end; once it has ended, each remaining
        // round returns at once.
        repeat(4) { StartTest.runUntil { scene.isFinished() || scene.isFailed() } }
        assertTrue("the pull-ups did not play through", scene.isFinished())
    }
}
