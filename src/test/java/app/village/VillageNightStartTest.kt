package app.village

import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The Village picked on the main screen: at midnight its house's windows are lit (they shine by themselves), at noon not. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class VillageNightStartTest {
    @Test
    fun theHousesWindowsAreLitAtNight() {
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
        StartTest.runUntil { village()?.takeIf { it.isWorldVisible }?.let { runCatching { it.house.attached }.getOrNull() } == true }
        val house = checkNotNull(village()).house
        val moment = main.win.getWindowModel().session.moment
        // each window's clip at [hour]: whether its lamp is lit, and its colour (the light's own while lit, else the day's)
        fun windowsAt(hour: Int): List<Pair<Boolean, FloatArray>> {
            var windows: List<Pair<Boolean, FloatArray>> = emptyList()
            main.win.glThreadController.post { moment.setLocalTime(moment.dayStart + hour * 3_600_000L) }
            StartTest.runUntil {
                main.win.glThreadController.post {
                    val lit = house.getWindows().map { it.lamp.isLit() }
                    if (moment.hour == hour && lit.isNotEmpty() && lit.all { it == (hour == 0) }) windows = house.getWindows().map {
                        it.lamp.isLit() to checkNotNull((house.houseDisplay as DisplayObjectContainer).getChildByNameOrNullRecursive(it.name)).getColorTransform()!!.clone()
                    }
                }
                windows.isNotEmpty()
            }
            println(StringBuilder("The house at $hour:00\n").also { StartTest.dumpStage(house.getDob(), 0, it) })
            return windows
        }
        val night = windowsAt(0)
        assertEquals(listOf("w1", "w2", "w3", "w4"), house.getWindows().map { it.name })
        for ((_, colour) in night) assertArrayEquals(house.lightColorTransform, colour, 0.001f)
        assertFalse(house.lightColorTransform.contentEquals(house.dayColorTransform))
        for ((_, colour) in windowsAt(12)) assertArrayEquals(house.dayColorTransform, colour, 0.001f)
    }

    private fun all(dob: DisplayObject): List<DisplayObject> =
        listOf(dob) + ((dob as? DisplayObjectContainer)?.children?.toList() ?: emptyList()).flatMap { all(it) }
}
