package village.stork

import app.landscape4.LandscapeHolder
import app.navigation.MainFragment
import app.server.LocalServerStart
import app.village.VillageLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.activity.StartTest
import yo.lib.mp.model.YoModel

/**
 * The Classic (its storks' app data served by the sample input) left for the Village: the father's flight begins (as his
 * timer begins it) as the Village's preload ends, so his skeleton finishes loading after the Classic and its arena have
 * gone; no flight starts there and the GL thread runs on to the Village's animals.
 */
class StorksSwitchStartTest : LocalServerStart() {
    @Test
    fun aStorkLoadedAfterTheSwitchStartsNoFlight() {
        val activity = startTheMainScreen()
        val main = { activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as MainFragment }
        StartTest.runGlThreadIn(activity) { main().win }
        val win = main().win
        val shown = { runCatching { win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
        StartTest.runUntil { win.isStarted() && runCatching { shown()!!.arena2.storks.father }.isSuccess }
        val father = shown()!!.arena2.storks.father
        YoModel.landscapeManager.selectLandscape(checkNotNull(win.getWindowModel().model.locationId), "com.yowindow.village2")
        var hooked = false
        var flight: rs.core.task.LoadTask? = null
        StartTest.runUntil {
            win.glThreadController.post {
                val preload = (win.getOpenLandscapeTask()?.children?.firstOrNull() as? LandscapeHolder)?.children?.getOrNull(1)
                if (!hooked && preload != null && !preload.isFinished) {
                    hooked = true
                    preload.onFinishSignal.add { father.runScriptLoaded(RecentItemSource(false)); flight = father.load() }
                }
            }
            hooked
        }
        StartTest.runUntil { flight?.isFinished == true }
        var ran = false
        win.glThreadController.post { ran = true }
        StartTest.runUntil { ran }
        println("storks: ${shown()?.requireInfo()?.id} shown, the father's load finished ${flight?.isFinished}, his script ${father.script}")
        assertTrue("the GL thread ran on", ran && father.script == null)
    }
}
