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
 * waits out of sight for its next turn again (the fly-through's saucer gone, the next one waits; the visit's flown off).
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
        // its skeleton loaded, as its first turn loads it
        view.renderer.threadController.post { a.ufo.loadAsync {} }
        StartTest.runUntil { a.ufo.isLoaded }
        // its turns until one is the aliens' visit: after each it waits out of sight (the fly-through's saucer gone, the
        // visit's flown off), the saucer of the next turn the one then waiting
        var scene: script2.Script? = null
        var turns = 0
        while (scene !is app.ufo.AlienVisitScene && turns++ < 12) {
            scene = null
            val saucer = a.ufo
            var seen = false
            var shown = true
            val waits = StartTest.runFrames(view, 120, {
                repeat(10_000) { if (scene == null && saucer.script is script2.DelayScript) saucer.finish() }
                if (saucer.script is app.ufo.UfoActivity) scene = scene ?: saucer.script
                seen = seen || saucer.script is app.ufo.UfoActivity && saucer.isWorldVisible && saucer.x > a.getSideX(1) && saucer.x < a.getSideX(2)
            }) {
                val u = a.ufo
                val b = u.screenBounds
                shown = u.isWorldVisible && u.x + b.x < a.getSideX(2) && u.x + b.x + b.width > a.getSideX(1) && u.y + b.y < a.getSideY(4) && u.y + b.y + b.height > a.getSideY(3)
                seen && u.script is script2.DelayScript
            }
            println("the saucer's turn: ${scene?.javaClass?.simpleName}, seen $seen, gone ${saucer.isDisposed}, then ${a.ufo.script?.javaClass?.simpleName}, shown $shown at ${a.ufo.x}, ${a.ufo.y}")
            assertTrue("the saucer's turn: ${scene?.javaClass?.simpleName}, seen $seen, shown $shown", waits && scene is app.ufo.UfoActivity && !shown)
        }
        assertTrue("no visit in $turns turns", scene is app.ufo.AlienVisitScene)
    }
}
