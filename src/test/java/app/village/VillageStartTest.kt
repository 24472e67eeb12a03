package app.village

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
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
        val (main, view) = StartTest.startMainScreen()
        // the Village as the location's landscape, as the landscapes' screen picks it
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val village = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.requireInfo().id == "com.yowindow.village2" } }.getOrNull() }
        val house = { village()?.takeIf { it.isWorldVisible }?.let { runCatching { it.house.displayObject }.getOrNull() } }
        StartTest.runUntil { house()?.isWorldVisible == true }
        val screen = StringBuilder()
        StartTest.dumpStage(view.renderer.stage, 0, screen)
        println(screen)
        val names = StartTest.all(checkNotNull(village())).filter { it.isWorldVisible }.mapNotNull { it.name }.toSet()
        assertTrue(names.toString(), names.containsAll(listOf("ground", "pond_water", "water_part", "house", "w1", "w4")))
        // the door (shown open at night only) is the house's
        assertTrue((checkNotNull(house()) as DisplayObjectContainer).getChildByNameOrNull("door") != null)
        // one sky on the stage, the view's (the season's sky part draws none)
        val sky = { runCatching { checkNotNull(village()).getView().getSkin().sky }.getOrNull() }
        val skies = { runCatching { StartTest.all(view.renderer.stage).filterIsInstance<sky2.ClassicSky>() }.getOrDefault(emptyList()) }
        StartTest.runUntil { sky() != null && skies().isNotEmpty() }
        assertEquals(listOf(sky()), skies())
    }
}
