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
 * The Village's grandpa on his wander, handed the digging scene: its props (chest, shovel, the oil jet) load onto the
 * stage as it starts, and he digs and goes home through as the frame clock runs, the GL thread alive.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class GrandpaDiggingStartTest {
    @Test
    fun grandpaDigsThrough() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()?.grandpa?.let { it.isLoaded && it.isWorldVisible && it.script is GrandpaWander } }.getOrNull() == true }
        val grandpa = checkNotNull(arena()).grandpa
        val wander = GrandpaWander()
        val scene = GrandpaDiggingScene()
        val props = HashSet<String>()
        // the frame clock in frames of 20 ms, a second at a time (the props load between), past the scene's 180 s of digging and the walk home
        for (seconds in 0..600) {
            var done = false
            grandpa.requireStage().renderer.threadController.post {
                if (seconds == 0) {
                    wander.setActor(grandpa)
                    scene.setActor(grandpa)
                    wander.runScript(scene)
                    grandpa.runScript(wander)
                }
                for (frame in 1..50) {
                    // a frame as the renderer's: the skeletons, then the scripts
                    view.renderer.stage.frameUpdate(20)
                    view.renderer.frameTimer.update(20)
                    if (frame % 25 == 0) props += StartTest.all(view.renderer.stage).filter { (it as? SpineActor)?.isLoaded == true }.mapNotNull { it.name }
                }
                done = true
            }
            StartTest.runUntil { done }
            assertTrue("the GL thread died", done)
            if (scene.isFinished() || scene.isFailed()) break
        }
        assertTrue(props.toString(), props.containsAll(listOf("chest", "shovel", "diging_add")))
        assertTrue("the digging scene did not play through", scene.isFinished())
    }
}
