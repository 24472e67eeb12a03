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
 * the fight, both cats in the fight's activity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class CatFightStartTest {
    @Test
    fun theCatFightBringsTheBlackCat() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { main.win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
        val arena = { village()?.takeIf { it.isWorldVisible }?.arena2 }
        StartTest.runUntil { runCatching { arena()?.let { it.cat.isLoaded && it.cat.isWorldVisible && it.cat.script is app.cat.CatWanderScript } }.getOrNull() == true }
        val a = checkNotNull(arena())
        val wander = a.cat.script as app.cat.CatWanderScript
        var black: app.cat.CatActor? = null
        view.renderer.threadController.post {
            wander.resetScript()
            wander.beginCatFight()
            black = a.catBody
        }
        StartTest.runUntil { black?.let { it.isLoaded && it.isWorldVisible && it.script is animal.GoTargetScript } == true }
        val cat2 = checkNotNull(black)
        println("black cat: loaded ${cat2.isLoaded}, at ${cat2.worldX}, ${cat2.worldZ}, script ${cat2.script?.javaClass?.simpleName}")
        assertTrue(cat2.isLoaded && cat2.isWorldVisible && cat2.script is animal.GoTargetScript && wander.isRunning)
        // both cats are in the fight (the approach waits on the cat's going activity)
        assertTrue(a.cat.isActivityActive("cat_fight") && cat2.isActivityActive("cat_fight"))
    }
}
