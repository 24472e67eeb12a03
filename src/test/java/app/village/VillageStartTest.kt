package app.village

import android.view.View
import org.junit.Assert.assertEquals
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

/** The Village as the location's landscape, picked on the main screen: its ground, pond and house (door, windows) on the stage, under one sky. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class VillageStartTest {
    @Test
    fun theVillagesPartsAreOnTheStage() {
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
        // the Village as the location's landscape, as the landscapes' screen picks it
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.requireInfo().id == "com.yowindow.village2" } }.getOrNull() }
        val house = { village()?.takeIf { it.isWorldVisible }?.let { runCatching { it.house.displayObject }.getOrNull() } }
        StartTest.runUntil { house()?.isWorldVisible == true }
        val screen = StringBuilder()
        StartTest.dumpStage(view.renderer.stage, 0, screen)
        println(screen)
        val names = all(checkNotNull(village())).filter { it.isWorldVisible }.mapNotNull { it.name }.toSet()
        assertTrue(names.toString(), names.containsAll(listOf("ground", "pond_water", "water_part", "house", "w1", "w4")))
        // the door (shown open at night only) is the house's
        assertTrue((checkNotNull(house()) as DisplayObjectContainer).getChildByNameOrNull("door") != null)
        // one sky on the stage, the view's (the season's sky part draws none)
        val sky = { runCatching { checkNotNull(village()).getView().getSkin().sky }.getOrNull() }
        StartTest.runUntil { sky() != null }
        assertEquals(listOf(sky()), all(view.renderer.stage).filterIsInstance<sky2.ClassicSky>())
    }

    private fun all(dob: DisplayObject): List<DisplayObject> =
        listOf(dob) + ((dob as? DisplayObjectContainer)?.children?.toList() ?: emptyList()).flatMap { all(it) }
}
