package app.village

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The Village picked on the main screen: the saucer's own turn, brought forward (its waits ended at once until its 1 %
 * chance starts one of its two sequences), shows it in the sky, flying through or landing with its aliens, and then it
 * waits for its next turn again (the fly-through's saucer gone, the next one waits).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class UfoStartTest {
    @Test
    fun theSaucersTurnShowsItAndItWaitsAgain() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()?.ufo?.script is script2.DelayScript }.getOrNull() == true }
        val a = checkNotNull(arena())
        val saucer = a.ufo
        // its skeleton loaded, as its first turn loads it
        view.renderer.threadController.post { saucer.loadAsync {} }
        StartTest.runUntil { saucer.isLoaded }
        var scene: script2.Script? = null
        var seen = false
        val waits = StartTest.runFrames(view, 120, {
            repeat(10_000) { if (scene == null && saucer.script is script2.DelayScript) saucer.finish() }
            scene = scene ?: saucer.script
            seen = seen || saucer.script is app.ufo.UfoActivity && saucer.isWorldVisible && saucer.x > a.getSideX(1) && saucer.x < a.getSideX(2)
        }) { seen && a.ufo.script is script2.DelayScript }
        println("the saucer's turn: ${scene?.javaClass?.simpleName}, seen $seen, gone ${saucer.isDisposed}, then ${a.ufo.script?.javaClass?.simpleName}")
        assertTrue("the saucer's turn: ${scene?.javaClass?.simpleName}, seen $seen", waits && scene is app.ufo.UfoActivity)
    }
}
