package town

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The town as the location's landscape, picked on the main screen: its row of houses, its street's men and cars. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TownStartTest {
    @Test
    fun theTownsHousesStandAndItsStreetLives() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        // the town as the location's landscape, as the landscapes' screen picks it
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.town")
        val town = { runCatching { main.win.glView.screen.landscapeNest.landscape as? TownLandscape }.getOrNull() }
        fun house5() = town()?.let { StartTest.all(it).firstOrNull { dob -> dob.name == "first_line_house_5" } as? DisplayObjectContainer }
        StartTest.runUntil { town()?.isWorldVisible == true && house5() != null }
        val screen = StringBuilder()
        StartTest.dumpStage(view.renderer.stage, 0, screen)
        println(screen)
        val landscape = checkNotNull(town())
        assertEquals(9, StartTest.all(landscape).count { it.name?.startsWith("first_line_house_") == true })
        // at noon (the moment the time bar moves; its lit windows at night are TownNightStartTest's)
        view.queueEvent { landscape.context.moment.run { setLocalTime(getDayStart() + 12 * 3_600_000L); apply() } }
        // the street's men and cars come onto the stage (their placeholder armatures and symbols shown)
        fun shown(type: Class<*>) = StartTest.all(landscape).filter { type.isInstance(it) && it.isWorldVisible && StartTest.all(it).any { dob -> dob is TextureSprite && dob.isWorldVisible } }
        val men = { shown(man.script.Man::class.java) }
        val cars = { shown(app.street.actor.CarActor::class.java) }
        repeat(6) { StartTest.runUntil { men().isNotEmpty() && cars().isNotEmpty() } }
        val street = StringBuilder()
        (men() + cars()).forEach { StartTest.dumpStage(it, 0, street) }
        println(street)
        assertTrue(men().isNotEmpty())
        assertTrue(cars().isNotEmpty())
    }
}
