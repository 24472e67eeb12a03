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
 * The Village picked on the main screen: two fights of the cat, each begun by its wander on the GL thread with the orange
 * cat off the screen on the side it faces (so the black cat, made at the screen's edge facing back, must turn before it
 * walks to its place, and arrives after the orange cat waits in the approach), play through to their end (the orange cat
 * leaves the fight's activity and its wander walks on), and the GL thread goes on drawing frames after them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class CatFightEndStartTest {
    @Test
    fun theCatFightEndsAndTheFramesGoOn() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        CatFightStartTest.keepSaucerBusy(main, view)
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible }?.arena2 }.getOrNull() }
        // the wander walking the cat: the app begins a fight at a walk's end, and the reset below ends this walk
        StartTest.runUntil { runCatching { arena()?.let { it.cat.isLoaded && it.cat.isWorldVisible && it.cat.script is app.cat.CatWanderScript && it.cat.script?.subScript is animal.GoTargetScript } }.getOrNull() == true }
        val a = checkNotNull(arena())
        val wander = a.cat.script as app.cat.CatWanderScript
        val frames = java.util.concurrent.atomic.AtomicInteger()
        val fought = java.util.concurrent.atomic.AtomicBoolean()
        val turned = java.util.concurrent.atomic.AtomicBoolean()
        // the wander's walk that brings the cat into the fight
        val fightWalk = java.util.concurrent.atomic.AtomicReference<Any?>()
        lateinit var eachFrame: () -> Unit
        eachFrame = {
            frames.incrementAndGet()
            if (a.cat.activity == "cat_fight") {
                fought.set(true)
                fightWalk.set(wander.subScript)
            }
            if (a.catBody.isLoaded && a.catBody.currentAnimation == "walk/turn") turned.set(true)
            view.renderer.threadController.enqueue(eachFrame)
        }
        val ended = { fought.get() && a.cat.activity != "cat_fight" }
        for (n in 1..2) {
            // the second fight begins on the wander's next walk after the first
            if (n > 1) repeat(3) { StartTest.runUntil { a.cat.script === wander && wander.subScript.let { it is animal.GoTargetScript && it !== fightWalk.get() } } }
            assertTrue("the wander did not walk on after the fight", a.cat.script === wander && wander.subScript !== fightWalk.get())
            fought.set(false)
            turned.set(false)
            view.renderer.threadController.post {
                // the saucer busy: no abduction takes a cat out of the fight
                a.ufo.goingActivity = "ufoGrandpaAbduction"
                wander.resetScript()
                // off the screen, as the wander's walks may leave it: the fight's places lie beyond the black cat's
                a.cat.worldX = a.cat.computeWorldX(a.cat.direction) + app.util.DirectionUtil.getSignOf(a.cat.direction) * 1000f
                wander.beginCatFight()
                if (n == 1) eachFrame()
            }
            repeat(3) { StartTest.runUntil { ended() } }
            assertTrue("fight $n did not end: the cat at ${a.cat.worldX}, in ${a.cat.activity}, the black cat playing ${a.catBody.currentAnimation}", ended())
            assertTrue("the black cat did not turn first in fight $n", turned.get())
        }
        // after a fight the approach sent the cat off the screen on each think, and off the screen that walk ends at once
        val after = frames.get()
        StartTest.runUntil { frames.get() > after + 50 }
        assertTrue("the GL thread drew ${frames.get() - after} frames after the fights", frames.get() > after + 50)
    }
}
