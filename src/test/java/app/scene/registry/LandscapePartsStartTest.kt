package app.scene.registry

import americana.AmericanaLandscape
import app.landscape4.BaseScreen
import app.street.life.AmericanaWelriVex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import oriental.OrientalLandscape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import town.TownLandscape
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.util.concurrent.CompletableFuture

/**
 * The parts the landscapes name, each picked on the main screen: the Americana's street life with its garden areas (their
 * houses, benches and gates; its men sit on the areas' benches), the Oriental's house with its lantern lit at night, the
 * Town's angel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LandscapePartsStartTest {
    @Test
    fun eachLandscapeShowsItsParts() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        val glThread = Thread.getAllStackTraces().keys.first { it.name == "GLThread of the start" }
        val location = checkNotNull(main.win.getWindowModel().model.locationId)
        val landscape = { runCatching { main.win.glView.screen.landscapeNest.landscape }.getOrNull() }
        fun shown(name: String) = landscape()?.let { l -> StartTest.all(l).firstOrNull { it.name == name && it.isWorldVisible } }
        fun parts(part: BaseScreen): List<BaseScreen> = listOf(part) + part.children.flatMap { parts(it) }
        fun <T> gl(step: () -> T): T {
            val answer = CompletableFuture<T>()
            view.queueEvent { answer.complete(step()) }
            return answer.get()
        }
        fun print(dob: DisplayObject) = println(StringBuilder().also { StartTest.dumpStage(dob, 1, it) })

        // the Americana: its street life's men among the garden areas' houses and benches (its parts walked on the GL thread, which adds them)
        YoModel.landscapeManager.selectLandscape(location, "com.yowindow.americana")
        val welriVex = { (landscape() as? AmericanaLandscape)?.let { parts(it.rootPart).filterIsInstance<AmericanaWelriVex>().firstOrNull() } }
        val areas = listOf("area0", "area2", "area3", "area5")
        StartTest.runUntil { gl { welriVex()?.let { it.hasMen() && areas.all { id -> it.getLocationById(id) != null } } == true } }
        val street = checkNotNull(gl { welriVex() })
        println("the street's spawn locations: " + street.spawnLocations.map { it.locationId })
        print(checkNotNull(shown("welriVex")))
        for (name in listOf("first_line_house_0", "first_line_house_2", "first_line_house_3", "bench2", "bench1", "loungePlace", "swings")) {
            assertTrue("$name is not on the stage", shown(name) != null)
        }
        assertTrue(areas.all { street.getLocationById(it) != null })
        assertEquals(4, street.benches.size)
        // the street's men take the areas' benches (the only benches it has)
        repeat(4) { StartTest.runUntil { !glThread.isAlive || street.benches.any { it.hasOccupiedSeat() } } }
        assertTrue(street.benches.any { it.hasOccupiedSeat() })

        // the Oriental: its house and lantern, lit at night
        YoModel.landscapeManager.selectLandscape(location, "com.yowindow.oriental")
        StartTest.runUntil { landscape() is OrientalLandscape && shown("lantern1_mc") != null }
        val oriental = checkNotNull(landscape())
        // the lantern's lit and unlit clips as shown, taken at once on the GL thread
        fun lantern() = gl {
            val clip = StartTest.all(oriental).first { it.name == "lantern1_mc" } as DisplayObjectContainer
            clip.getChildByName("on_mc").isVisible to clip.getChildByName("off_mc").isVisible
        }
        fun lit(hour: Int): Boolean {
            gl { oriental.context.moment.run { setLocalTime(getDayStart() + hour * 3_600_000L); apply() } }
            StartTest.runUntil { gl { oriental.context.light.isDark } == (hour == 23) && lantern() == ((hour == 23) to (hour != 23)) }
            println("the lantern at $hour:00, (lit, unlit) shown: ${lantern()}")
            return lantern() == (true to false)
        }
        // (its lamp follows the landscape's light from its first change: noon first, whatever the hour now)
        lit(12)
        assertTrue(lit(23))
        assertTrue(!lit(12))
        print(checkNotNull(shown("house_mc")))

        // the Town: its angel
        YoModel.landscapeManager.selectLandscape(location, "com.yowindow.town")
        StartTest.runUntil { landscape() is TownLandscape && shown("Angel") != null }
        val angel = checkNotNull(shown("angel"))
        print(angel)
        assertTrue(StartTest.all(angel).any { it is TextureSprite && it.isWorldVisible })
        assertTrue("the GL thread ended", glThread.isAlive)
    }
}
