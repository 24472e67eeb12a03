package app.village

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The Village picked on the main screen: at midnight its house's windows are lit (they shine by themselves), at noon not. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class VillageNightStartTest {
    @Test
    fun theHousesWindowsAreLitAtNight() {
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { main.win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
        StartTest.runUntil { village()?.takeIf { it.isWorldVisible }?.let { runCatching { it.house.attached }.getOrNull() } == true }
        val house = checkNotNull(village()).house
        val moment = main.win.getWindowModel().session.moment
        // at [hour], taken at once on the GL thread: each window clip's colour, the house's light colour and its day colour
        fun houseAt(hour: Int): Triple<List<FloatArray>, FloatArray, FloatArray> {
            var seen: Triple<List<FloatArray>, FloatArray, FloatArray>? = null
            main.win.glThreadController.post { moment.setLocalTime(moment.dayStart + hour * 3_600_000L) }
            StartTest.runUntil {
                main.win.glThreadController.post {
                    val lit = house.getWindows().map { it.lamp.isLit() }
                    if (seen == null && moment.hour == hour && lit.isNotEmpty() && lit.all { it == (hour == 0) }) {
                        val windows = house.getWindows().map { (house.houseDisplay as DisplayObjectContainer).getChildByNameOrNullRecursive(it.name)!!.getColorTransform()!!.clone() }
                        seen = Triple(windows, house.lightColorTransform.clone(), house.dayColorTransform.clone())
                        println(StringBuilder("The house at $hour:00\n").also { StartTest.dumpStage(house.getDob(), 0, it) })
                    }
                }
                seen != null
            }
            return checkNotNull(seen)
        }
        // at midnight each lamp is lit: its window shines in the light's own colour, not the night's
        val (night, light, dark) = houseAt(0)
        assertEquals(listOf("w1", "w2", "w3", "w4"), house.getWindows().map { it.name })
        for (colour in night) assertArrayEquals(light, colour, 0.001f)
        assertFalse(light.contentEquals(dark))
        // at noon the lamps are out: the windows take the day's colour
        val (day, _, daylight) = houseAt(12)
        for (colour in day) assertArrayEquals(daylight, colour, 0.001f)
        // a shot and a track through the arena's weather show (VillageScene): the shot's callback comes, and the GL thread
        // goes on (the night comes again)
        var shot = false
        main.win.glThreadController.post { village()!!.takeShot("none") { shot = true }; village()!!.onTrackChanged("none") }
        StartTest.runUntil { shot }
        houseAt(0)
    }
}
