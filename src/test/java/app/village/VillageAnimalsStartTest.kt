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
 * The Village picked on the main screen: its arena's animals (the cat, the dog, the cow) and its seasonal creatures'
 * parts are on the stage, and the cat's wander runs: it starts a walk that moves the cat on the stage (or, on its rare
 * saucer's path, the saucer takes the cat; else that chance is brought forward until it does); the saucer's chase then
 * crosses the sky and lets the cat go, and the cat comes back onto the stage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class VillageAnimalsStartTest {
    @Test
    fun theVillagesAnimalsShowAndTheCatWanders() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { main.win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
        val arena = { village()?.takeIf { it.isWorldVisible }?.arena2 }
        StartTest.runUntil { runCatching { arena()?.let { it.cat.isLoaded && it.dog.isLoaded && it.cat.isWorldVisible && it.dog.isWorldVisible } }.getOrNull() == true }
        val screen = StringBuilder()
        StartTest.dumpStage(view.renderer.stage, 0, screen)
        println(screen)
        val a = checkNotNull(arena())
        val names = StartTest.all(a.getContainer()).filter { it.isWorldVisible }.mapNotNull { it.name }.toSet()
        assertTrue(names.toString(), names.containsAll(listOf("cat", "dog", "cow")))
        assertTrue(listOf(a.storks, a.migratoryBirds, a.butterflies, a.bugs, a.dragonflies).all { it.parent === a })
        // the cat's wander runs: placed on a level, it picks where to go and starts its walk there (a sub-script), or, on its
        // saucer's chance (a tenth of the saucer's rate), the saucer comes and may take the cat: hidden, its wander then waits
        // for the release
        val wander = a.cat.script as app.cat.CatWanderScript
        val taken = { a.cat.busyProperty.value && wander.subScript?.subScript is app.arena.WaitForControlReleaseTask }
        StartTest.runUntil { wander.subScript is animal.GoTargetScript || taken() }
        println("cat at ${a.cat.worldX}, ${a.cat.worldZ}: ${generateSequence<script2.Script>(wander) { it.subScript }.map { it.javaClass.simpleName }.toList()}")
        if (!taken()) {
            assertTrue(wander.isRunning && wander.subScript is animal.GoTargetScript)
            // and the walk moves the cat on the stage over the next seconds of frames
            val x = a.cat.worldX
            StartTest.runUntil { a.cat.isWorldVisible && kotlin.math.abs(a.cat.worldX - x) > 10f }
            println("cat moved to ${a.cat.worldX}, ${a.cat.worldZ}")
            assertTrue("the cat stays at $x", a.cat.isWorldVisible && kotlin.math.abs(a.cat.worldX - x) > 10f && wander.isRunning)
            // the saucer's chance brought forward: the wander's own two steps, again after each abduction that lets the cat
            // run off, until one takes it
            val free = { a.cat.activity == null && a.cat.goingActivity == null && a.ufo.goingActivity == null && a.ufo.script is script2.DelayScript }
            StartTest.runFrames(view, 300, { if (free()) { a.ufo.goingActivity = "catUfoAbduction"; wander.resetScript(); wander.startUfoAbduction() } }) { taken() }
        }
        assertTrue("the cat not taken", taken() && !a.cat.isWorldVisible)
        // the saucer's chase: it crosses the sky and is gone, and lets the cat go; the cat comes back onto the stage through
        // its wander, and the saucer (the next) waits for its turn
        val chase = a.ufo
        var seen = false
        val back = StartTest.runFrames(view, 120, { seen = seen || chase.script is app.ufo.CatChaseScene && chase.isWorldVisible && chase.x > a.getSideX(1) && chase.x < a.getSideX(2) }) {
            !a.cat.busyProperty.value && a.cat.isWorldVisible && a.ufo.script is script2.DelayScript
        }
        println("after the chase: cat at ${a.cat.worldX}, saucer seen $seen, gone ${chase.isDisposed}, next ${a.ufo.script?.javaClass?.simpleName}")
        assertTrue("the cat not back: seen $seen, busy ${a.cat.busyProperty.value}", back && seen && chase.isDisposed && wander.isRunning)
    }
}
