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
 * The Village picked on the main screen: the cat's fight, begun by its wander on the GL thread, waits for the black
 * cat's skeleton (a `WaitTaskCommand` on its load) and then brings the black cat onto the stage, walking to its place in
 * the fight, both cats in the fight's activity, and the orange cat walks to its own place, 76 from the black cat's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class CatFightStartTest {
    @Test
    fun theCatFightBringsTheBlackCat() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        keepSaucerBusy(main, view)
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { main.win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
        val arena = { village()?.takeIf { it.isWorldVisible }?.arena2 }
        // the wander walking the cat: the app begins a fight at a walk's end, and the reset below ends this walk
        StartTest.runUntil { runCatching { arena()?.let { it.cat.isLoaded && it.cat.isWorldVisible && it.cat.script is app.cat.CatWanderScript && it.cat.script?.subScript is animal.GoTargetScript } }.getOrNull() == true }
        val a = checkNotNull(arena())
        val wander = a.cat.script as app.cat.CatWanderScript
        var black: app.cat.CatActor? = null
        // on each frame: the orange cat's x until the frame it is at its place in the fight, the black cat's x on that frame of its own
        val catXs = java.util.concurrent.CopyOnWriteArrayList<Float>()
        val blackAt = java.util.concurrent.CopyOnWriteArrayList<Float>()
        val catThere = java.util.concurrent.atomic.AtomicBoolean()
        lateinit var eachFrame: () -> Unit
        eachFrame = {
            if (!catThere.get()) catXs += a.cat.worldX.also { catThere.set(a.cat.activity == "cat_fight") }
            black?.takeIf { blackAt.isEmpty() && it.activity == "cat_fight" }?.let { blackAt += it.worldX }
            if (!catThere.get() || blackAt.isEmpty()) view.renderer.threadController.enqueue(eachFrame)
        }
        view.renderer.threadController.post {
            wander.resetScript()
            wander.beginCatFight()
            black = a.catBody
            eachFrame()
        }
        StartTest.runUntil { black?.let { it.isLoaded && it.isWorldVisible && it.script is animal.GoTargetScript } == true }
        val cat2 = checkNotNull(black)
        println("black cat: loaded ${cat2.isLoaded}, at ${cat2.worldX}, ${cat2.worldZ}, script ${cat2.script?.javaClass?.simpleName}")
        assertTrue(cat2.isLoaded && cat2.isWorldVisible && cat2.script is animal.GoTargetScript && wander.isRunning)
        // both cats are in the fight (the approach waits on the cat's going activity)
        assertTrue(a.cat.isActivityActive("cat_fight") && cat2.isActivityActive("cat_fight"))
        // the orange cat walks to the black cat: it ends 76 from where the black cat ended (the fight's approach and retreat
        // targets), and on the frame before it was on its way there, not standing where it turned (the walk's stop step had put it there at once)
        StartTest.runUntil { catThere.get() && blackAt.isNotEmpty() }
        println("the orange cat's x on each frame up to its place: $catXs; the black cat's place: $blackAt")
        val n = catXs.size
        assertTrue(catThere.get() && blackAt.isNotEmpty() && kotlin.math.abs(kotlin.math.abs(catXs[n - 1] - blackAt[0]) - 76f) < 1f)
        assertTrue("the cat stood at ${catXs.getOrNull(n - 2)} before it was at its place", n >= 3 && catXs[n - 2] != catXs[n - 3])
    }

    companion object {
        /**
         * The saucer busy from the Village's first frames (its abduction, which any of the cat's idles may pick, takes the
         * cat for good, and no fight comes): set on the GL thread once the Village's arena has its saucer; an abduction
         * asked before that, still waiting for the saucer's load, is dropped from the wander.
         */
        fun keepSaucerBusy(main: app.navigation.MainFragment, view: app.surface.SurfaceView) {
            lateinit var busy: () -> Unit
            busy = {
                val village = runCatching { main.win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull()?.takeIf { it.getInfo()?.id == "com.yowindow.village2" }
                val ufo = village?.let { runCatching { it.arena2.ufo }.getOrNull() }
                if (ufo == null) view.renderer.threadController.enqueue(busy)
                else {
                    if (ufo.goingActivity == "catUfoAbduction") (village.arena2.cat.script as? app.cat.CatWanderScript)?.resetScript()
                    ufo.goingActivity = "ufoGrandpaAbduction"
                }
            }
            view.renderer.threadController.post(busy)
        }
    }
}
