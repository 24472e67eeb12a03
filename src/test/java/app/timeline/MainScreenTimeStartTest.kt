package app.timeline

import app.geometry.Vec2
import app.navigation.MainScreenStart
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.activity.StartTest

/** The shown time: a drag over the landscape moves it on, the "Live" button brings it back to now. */
class MainScreenTimeStartTest : MainScreenStart() {
    @Test
    fun aDragOverTheLandscapeMovesTheTimeAndLiveBringsItBack() {
        val main = fragment(startMainScreen())
        val moment = main.win.getWindowModel().session.moment
        val before = onGl(main) { moment.getLocalTime() }
        touch(main, *(0..6).map { Vec2(100f + it * 50f, 380f) }.toTypedArray())
        // the flick's inertia moves the time on for a while: it settles before "Live" is tapped
        var last = before
        StartTest.runUntil { Thread.sleep(300); onGl(main) { moment.getLocalTime() }.let { t -> (t == last).also { last = t } } }
        assertTrue(onGl(main) { !moment.isLive() && moment.getLocalTime() != before })
        val live = main.win.glView.screen.liveButtonController.button
        StartTest.runUntil { onGl(main) { live.isWorldVisible } }
        tap(main, live)
        StartTest.runUntil { onGl(main) { moment.isLive() } }
        assertTrue(onGl(main) { moment.isLive() })
    }
}
