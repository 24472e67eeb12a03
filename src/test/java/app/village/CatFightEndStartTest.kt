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
 * The Village picked on the main screen: the cat's fight, begun by its wander on the GL thread, plays through to its end
 * (the orange cat leaves the fight's activity), and the GL thread goes on drawing frames after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class CatFightEndStartTest {
    @Test
    fun theCatFightEndsAndTheFramesGoOn() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible }?.arena2 }.getOrNull() }
        // the wander walking the cat: the app begins a fight at a walk's end, and the reset below ends this walk (the cat
        // gets its gait; with none yet, its turn to the fight played "/turn", which no skeleton has, and never ended)
        StartTest.runUntil { runCatching { arena()?.let { it.cat.isLoaded && it.cat.isWorldVisible && it.cat.script is app.cat.CatWanderScript && it.cat.script?.subScript is animal.GoTargetScript } }.getOrNull() == true }
        val a = checkNotNull(arena())
        val wander = a.cat.script as app.cat.CatWanderScript
        val frames = java.util.concurrent.atomic.AtomicInteger()
        val fought = java.util.concurrent.atomic.AtomicBoolean()
        lateinit var eachFrame: () -> Unit
        eachFrame = {
            frames.incrementAndGet()
            if (a.cat.activity == "cat_fight") fought.set(true)
            view.renderer.threadController.enqueue(eachFrame)
        }
        view.renderer.threadController.post {
            // the saucer busy: no abduction takes a cat out of the fight
            a.ufo.goingActivity = "ufoGrandpaAbduction"
            wander.resetScript()
            wander.beginCatFight()
            eachFrame()
        }
        val ended = { fought.get() && a.cat.activity != "cat_fight" }
        repeat(3) { StartTest.runUntil { ended() } }
        assertTrue("the fight did not end: the cat at ${a.cat.worldX}, in ${a.cat.activity}", ended())
        // after it the approach sent the cat off the screen on each think, and off the screen that walk ends at once
        val after = frames.get()
        StartTest.runUntil { frames.get() > after + 50 }
        assertTrue("the GL thread drew ${frames.get() - after} frames after the fight", frames.get() > after + 50)
    }
}
