package app.navigation

import app.landscape.floating.TitanicVessel
import app.village.VillageLandscape
import grandpa.GrandpaWander
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.activity.StartTest
import yo.lib.mp.model.YoModel

/**
 * The main screen on an input without app data (the sample's locations, no `appdata/`: each app data download is
 * answered 404). On the Classic, a saucer abduction begun by grandpa's wander waits on the saucer's failed load and
 * does not begin; on the Ocean (no sprite tree), Titanic chosen adds no ship. The GL thread lives on through both.
 */
class NoAppdataStartTest : MainScreenStart() {
    @Test
    fun theMainScreenLivesOnWithoutAppData() {
        val main = fragment(startMainScreen())
        val glThread = Thread.getAllStackTraces().keys.first { it.name == "GLThread of the start" }
        val landscape = { runCatching { main.win.glView.screen.landscapeNest.landscape }.getOrNull()?.takeIf { it.isWorldVisible } }
        val arena = { (landscape() as? VillageLandscape)?.takeIf { it.getInfo()?.id == "com.yowindow.village" }?.arena2 }
        StartTest.runUntil { runCatching { arena()?.grandpa?.let { it.isLoaded && it.script is GrandpaWander } }.getOrNull() == true }
        val a = checkNotNull(arena())
        val wander = GrandpaWander()
        onGl(main) {
            a.ufo.goingActivity = "ufoGrandpaAbduction"
            wander.setActor(a.grandpa)
            wander.startUfoAbduction()
            a.grandpa.runScript(wander)
        }
        // the saucer's skeleton not had, its abduction ends at once and lets the saucer go
        StartTest.runUntil { !glThread.isAlive || a.ufo.goingActivity == null }
        assertTrue("the GL thread ended on the abduction", glThread.isAlive)
        assertTrue(!a.ufo.isLoaded && a.ufo.goingActivity == null && wander.isRunning)
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.ocean")
        StartTest.runUntil { landscape()?.getInfo()?.id == "com.yowindow.ocean" }
        main.win.startSurprise("titanic")
        val until = System.currentTimeMillis() + 2_000
        StartTest.runUntil { !glThread.isAlive || System.currentTimeMillis() > until }
        assertTrue("the GL thread ended on Titanic", glThread.isAlive)
        assertTrue(onGl(main) { StartTest.all(landscape()!!).none { it is TitanicVessel } })
    }
}
