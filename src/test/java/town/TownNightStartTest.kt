package town

import app.door.HouseBase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The town picked on the main screen: at night each of its first line's houses 0-8 shows lit windows, in its light colour; at noon none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TownNightStartTest {
    @Test
    fun eachHouseShowsLitWindowsAtNight() {
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.town")
        val town = { runCatching { main.win.glView.screen.landscapeNest.landscape as? TownLandscape }.getOrNull() }
        // the first line's houses, as the town's buildings reach them (its house 0's row)
        val houses = { runCatching { checkNotNull(town()).getBuildings().getHouse0().parent!!.children.filterIsInstance<HouseBase>() }.getOrDefault(emptyList()) }
        StartTest.runUntil { town()?.isWorldVisible == true && houses().size == 9 && houses().all { it.isAttached } }
        val landscape = checkNotNull(town())
        // at [hour], taken at once on the GL thread: each house's visible night and day window clips with their colours, its light and day colours
        class Seen(val night: List<FloatArray?>, val day: List<FloatArray?>, val light: FloatArray, val daylight: FloatArray, val body: FloatArray?)
        fun housesAt(hour: Int): List<Seen> {
            var seen: List<Seen>? = null
            view.queueEvent { landscape.context.moment.run { setLocalTime(getDayStart() + hour * 3_600_000L); apply() } }
            StartTest.runUntil {
                view.queueEvent {
                    // the houses take the context's pending change (the hour) first: at the clock's night it is dark before they have it
                    landscape.context.apply()
                    if (seen != null || landscape.context.light.isDark != (hour == 23)) return@queueEvent
                    seen = houses().map { house ->
                        fun shown(clips: String) = (house.getContent().getChildByName(clips) as DisplayObjectContainer).children.filter { it.isVisible }.map { it.getColorTransform()?.clone() }
                        Seen(shown("windows_night"), shown("windows_day"), house.lightColorTransform.clone(), house.colorTransform.clone(),
                            house.getContent().getChildByName("body").getColorTransform()?.clone())
                    }
                }
                seen != null
            }
            return checkNotNull(seen)
        }
        // late at night every house has windows lit, shining in its light's colour, on its body in the night's
        val night = housesAt(23)
        assertEquals((0..8).map { "first_line_house_$it" }, houses().map { it.id })
        for ((index, house) in night.withIndex()) {
            assertTrue("house $index has no lit window", house.night.isNotEmpty())
            assertFalse(house.light.contentEquals(house.daylight))
            for (colour in house.night) assertArrayEquals(house.light, colour, 0.001f)
            assertArrayEquals(house.daylight, house.body, 0.001f)
        }
        // at noon the lights are out: only the day windows show, in the day's colour, as the body
        for (house in housesAt(12)) {
            assertTrue(house.night.isEmpty())
            assertTrue(house.day.isNotEmpty())
            for (colour in house.day + listOf(house.body)) assertArrayEquals(house.daylight, colour, 0.001f)
        }
    }
}
