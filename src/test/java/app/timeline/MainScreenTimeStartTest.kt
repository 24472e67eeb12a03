package app.timeline

import app.geometry.Vec2
import app.navigation.MainScreenStart
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.activity.StartTest

/** The shown time: a drag over the landscape moves it on, the "Live" button brings it back to now, a day tile moves it to its day. */
class MainScreenTimeStartTest : MainScreenStart() {
    @Test
    fun aDragOverTheLandscapeMovesTheTimeAndLiveBringsItBack() {
        val main = fragment(startMainScreen())
        val moment = main.win.getWindowModel().session.moment
        val before = onGl(main) { moment.getLocalTime() }
        touch(main, *(0..6).map { Vec2(100f + it * 50f, 380f) }.toTypedArray())
        // the GL thread takes the drag in its frames, then the flick's inertia moves the time on for a while: it settles before "Live" is tapped
        var last = before
        StartTest.runUntil { Thread.sleep(300); onGl(main) { moment.getLocalTime() }.let { t -> (t != before && t == last).also { last = t } } }
        assertTrue(onGl(main) { !moment.isLive() && moment.getLocalTime() != before })
        val live = main.win.glView.screen.liveButtonController.button
        StartTest.runUntil { onGl(main) { live.isWorldVisible } }
        tap(main, live)
        StartTest.runUntil { onGl(main) { moment.isLive() } }
        assertTrue(onGl(main) { moment.isLive() })
        // a forecast day tile's tap moves the shown time to its day
        val panel = onGl(main) { main.win.glView.screen.forecastPanelController.view }
        StartTest.runUntil { onGl(main) { panel.tiles.size > 2 && panel.tiles[2].isInitialized } }
        val day = { onGl(main) { time.TimeUtils.deltaDays(moment.getLocalTime(), panel.tiles[2].timeState.getLocalTime()).toInt() } }
        tap(main, panel.tiles[2])
        StartTest.runUntil { day() == 0 }
        assertTrue(day() == 0 && onGl(main) { !moment.isLive() })
    }
}
