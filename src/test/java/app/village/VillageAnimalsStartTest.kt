package app.village

import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The Village picked on the main screen: its arena's animals (the cat, the dog, the cow) and its seasonal creatures'
 * parts are on the stage, and the cat's wander runs: it starts a walk that moves the cat on the stage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class VillageAnimalsStartTest {
    @Test
    fun theVillagesAnimalsShowAndTheCatWanders() {
        StartTest.log()
        StartTest.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartTest.runUntil { activity.findViewById<View>(yo.app.R.id.main_content) != null }
        val main = activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as app.navigation.MainFragment
        val surface = { runCatching { (main.win.getPreloadTask() as app.startup.MainPreloadTask).glSurfaceView }.getOrNull() }
        StartTest.runUntil { surface() != null }
        val view = surface()!!
        StartTest.runGlThread(view, view.renderer, 480, 800)
        fun onStage(): Set<Class<*>> = runCatching { all(view.renderer.stage).filter { it.isWorldVisible }.map<DisplayObject, Class<*>> { it.javaClass }.toSet() }.getOrDefault(emptySet())
        StartTest.runUntil { main.win.isStarted() && app.timeline.TimeBar::class.java in onStage() && app.waitscreen.WaitScreen::class.java !in onStage() }
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { main.win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
        val arena = { village()?.takeIf { it.isWorldVisible }?.arena2 }
        StartTest.runUntil { runCatching { arena()?.let { it.cat.isLoaded && it.dog.isLoaded && it.cat.isWorldVisible && it.dog.isWorldVisible } }.getOrNull() == true }
        val screen = StringBuilder()
        StartTest.dumpStage(view.renderer.stage, 0, screen)
        println(screen)
        val a = checkNotNull(arena())
        val names = all(a.getContainer()).filter { it.isWorldVisible }.mapNotNull { it.name }.toSet()
        assertTrue(names.toString(), names.containsAll(listOf("cat", "dog", "cow")))
        assertTrue(listOf(a.storks, a.migratoryBirds, a.butterflies, a.bugs, a.dragonflies).all { it.parent === a })
        // the cat's wander runs: placed on a level, it picks where to go and starts its walk there (a sub-script)
        val wander = a.cat.script as app.cat.CatWanderScript
        StartTest.runUntil { wander.subScript is animal.GoTargetScript }
        println("cat at ${a.cat.worldX}, ${a.cat.worldZ}: ${generateSequence<script2.Script>(wander) { it.subScript }.map { it.javaClass.simpleName }.toList()}")
        assertTrue(wander.isRunning && wander.subScript is animal.GoTargetScript)
        // and the walk moves the cat on the stage over the next seconds of frames
        val x = a.cat.worldX
        StartTest.runUntil { a.cat.isWorldVisible && kotlin.math.abs(a.cat.worldX - x) > 10f }
        println("cat moved to ${a.cat.worldX}, ${a.cat.worldZ}")
        assertTrue("the cat stays at $x", a.cat.isWorldVisible && kotlin.math.abs(a.cat.worldX - x) > 10f && wander.isRunning)
    }

    private fun all(dob: DisplayObject): List<DisplayObject> =
        listOf(dob) + ((dob as? DisplayObjectContainer)?.children?.toList() ?: emptyList()).flatMap { all(it) }
}
