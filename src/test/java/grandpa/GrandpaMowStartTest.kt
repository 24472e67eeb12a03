/*
 * Starts the main screen, switches to the village landscape and waits until its arena's grandpa is
 * loaded, visible and wandering. It then twice posts to the GL thread a new wander handed a new
 * mowing scene. After each post it waits until at least that many loaded mower skeletons are on
 * the stage. The posted block's done flag tells a GL thread that ran on from one that died.
 */
package grandpa

import app.animation.SpineActor
import app.village.VillageLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The Village's grandpa on his wander, handed the mowing scene twice: its mower's skeleton loads onto the stage as it
 * starts (a second load of a skeleton that failed killed the GL thread), the GL thread alive.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class GrandpaMowStartTest {
    @Test
    fun theMowersSkeletonLoads() {
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        // Null until the village landscape with this id is visible; runCatching turns errors from
        // parts not yet built into null.
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()?.grandpa?.let { it.isLoaded && it.isWorldVisible && it.script is GrandpaWander } }.getOrNull() == true }
        val grandpa = checkNotNull(arena()).grandpa
        // Counts the loaded SpineActors named mower anywhere on the stage.
        fun mowers() = StartTest.all(view.renderer.stage).count { it.name == "mower" && (it as? SpineActor)?.isLoaded == true }
        for (time in 1..2) {
            var done = false
            view.renderer.threadController.post {
                val wander = GrandpaWander()
                val scene = GrandpaMowScene()
                wander.setActor(grandpa)
                scene.setActor(grandpa)
                // The wander takes the scene as its sub-script before grandpa is given the wander.
                wander.runScript(scene)
                grandpa.runScript(wander)
                done = true
            }
            // The second pass needs two mowers, so the first scene's mower alone does not end the
            // wait.
            StartTest.runUntil { done && mowers() >= time }
            assertTrue("the mower did not load (the GL thread ${if (done) "ran on" else "died"})", mowers() >= time)
        }
    }
}
