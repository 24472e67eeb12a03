package village.mouse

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
 * The Village's mice, as its spawner lets them out (a mouse at a new hole, on its session), thirty at once: the ones
 * whose target is where they stand (computeTargetX, a destination behind them) walk or run there, the GL thread alive
 * (the move's z, interpolated by x progress, was 0 / 0).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class MouseSessionStartTest {
    @Test
    fun miceComeOutAndTheGlThreadRunsOn() {
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()?.cat?.isLoaded }.getOrNull() == true }
        val spawner = checkNotNull(arena()).mice
        val mice = ArrayList<Mouse>()
        var done = false
        view.renderer.threadController.post {
            repeat(30) { mice += Mouse(spawner).also { it.runScript(MouseSession(spawner.createMouseHole())) } }
            done = true
        }
        StartTest.runUntil { done && mice.all { it.isLoaded } }
        for (second in 1..10) {
            done = false
            view.renderer.threadController.post {
                repeat(10) { view.renderer.frameTimer.update(100) }
                done = true
            }
            StartTest.runUntil { done }
            assertTrue("the GL thread died", done)
        }
        assertTrue(mice.all { it.isLoaded && it.script is MouseSession })
    }
}
