package town

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The town as the location's landscape, picked on the main screen: its row of houses, their windows lit at night, its street's men and cars. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TownStartTest {
    @Test
    fun theTownsHouseWindowsLightAtNightAndItsStreetLives() {
        StartTest.log()
        StartTest.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartTest.runUntil { activity.findViewById<View>(yo.app.R.id.main_content) != null }
        val main = activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as app.navigation.MainFragment
        val surface = { runCatching { (main.win.getPreloadTask() as app.startup.MainPreloadTask).glSurfaceView }.getOrNull() }
        StartTest.runUntil { surface() != null }
        val view = surface()!!
        StartTest.runGlThread(view, view.renderer, 480, 800)
        // the main screen as the start leaves it: the window started, the HUD on the stage, the wait screen gone
        fun onStage(): Set<Class<*>> = runCatching { all(view.renderer.stage).filter { it.isWorldVisible }.map<DisplayObject, Class<*>> { it.javaClass }.toSet() }.getOrDefault(emptySet())
        StartTest.runUntil { main.win.isStarted() && app.timeline.TimeBar::class.java in onStage() && app.waitscreen.WaitScreen::class.java !in onStage() }
        // the town as the location's landscape, as the landscapes' screen picks it
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.town")
        val town = { runCatching { main.win.glView.screen.landscapeNest.landscape as? TownLandscape }.getOrNull() }
        fun house5() = town()?.let { all(it).firstOrNull { dob -> dob.name == "first_line_house_5" } as? DisplayObjectContainer }
        StartTest.runUntil { town()?.isWorldVisible == true && house5() != null }
        val screen = StringBuilder()
        StartTest.dumpStage(view.renderer.stage, 0, screen)
        println(screen)
        val landscape = checkNotNull(town())
        assertEquals(9, all(landscape).count { it.name?.startsWith("first_line_house_") == true })
        // house 5's window w1 in its night clips: dark at noon, lit at night (the moment the time bar moves)
        val window = checkNotNull(house5()).let { (it.getChildByName("windows_night") as DisplayObjectContainer).getChildByName("w1") }
        fun at(hour: Int) = view.queueEvent { landscape.context.moment.run { setLocalTime(getDayStart() + hour * 3_600_000L); apply() } }
        at(12)
        StartTest.runUntil { !window.isVisible }
        assertFalse(window.isVisible)
        // the street's men and cars come onto the stage (their placeholder armatures and symbols shown)
        fun shown(type: Class<*>) = all(landscape).filter { type.isInstance(it) && it.isWorldVisible && all(it).any { dob -> dob is TextureSprite && dob.isWorldVisible } }
        val men = { shown(man.script.Man::class.java) }
        val cars = { shown(app.street.actor.CarActor::class.java) }
        repeat(6) { StartTest.runUntil { men().isNotEmpty() && cars().isNotEmpty() } }
        val street = StringBuilder()
        (men() + cars()).forEach { StartTest.dumpStage(it, 0, street) }
        println(street)
        assertTrue(men().isNotEmpty())
        assertTrue(cars().isNotEmpty())
        at(23)
        StartTest.runUntil { window.isVisible }
        assertTrue(window.isVisible)
    }

    private fun all(dob: DisplayObject): List<DisplayObject> =
        listOf(dob) + ((dob as? DisplayObjectContainer)?.children?.toList() ?: emptyList()).flatMap { all(it) }
}
