package tutorial

import app.background.AppHost
import app.geometry.Vec2
import app.navigation.MainFragment
import app.navigation.MainScreenStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import yo.activity.StartTest
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.notification.StartInput
import yo.notification.rain.SunSandboxRunner

/** The main screen of a user whose home is fixed (the sample's Lisbon), [prepared] first. */
private fun startWithHome(prepared: () -> Unit = {}): MainFragment = MainScreenStart.fragment(MainScreenStart.startMainScreen {
    prepared()
    AppHost.whenReady {
        StartInput.location("""{"id":"gn:2267057","name":"Lisbon","path":"2264397/2267056/2267057","latitude":"38.72","longitude":"-9.13","e_time_zone":"0:00"}""")
        YoModel.locationManager.changeFixedHomeId("gn:2267057")
    }
})

/**
 * A user with a home fixed and the time swipe not learned gets the swipe tutorial: two drags across the landscape and
 * then Live end it, the swipe is saved as learned and the guide chain goes on (the inspector's guide).
 */
@RunWith(SunSandboxRunner::class)
class SwipeTutorialStartTest : MainScreenStart() {
    @Test
    fun dragsAndLiveEndTheSwipeTutorial() {
        val main = startWithHome()
        val chain = main.win.getGuideController()
        StartTest.runUntil { onGl(main) { StartTest.all(main.win.glView.stage).any { it.name == "finger" && it.isWorldVisible } } }
        assertTrue(chain.currentGuide is SwipeTutorialTask)
        val moment = main.win.getWindowModel().session.moment
        repeat(2) {
            val before = onGl(main) { moment.getLocalTime() }
            touch(main, *(0..6).map { Vec2(100f + it * 50f, 380f) }.toTypedArray())
            var last = before
            StartTest.runUntil { Thread.sleep(300); onGl(main) { moment.getLocalTime() }.let { t -> (t != before && t == last).also { last = t } } }
        }
        tap(main, main.win.glView.screen.liveButtonController.button)
        StartTest.runUntil { chain.currentGuide is InspectorGuide }
        assertTrue(AppOptions.isSwipeGuideComplete())
        assertTrue(chain.currentGuide is InspectorGuide)
    }
}

/** A user with 14 sessions counted, the swipe learned and the inspector seen: this start is the 15th, and the HUD's guide comes. */
@RunWith(SunSandboxRunner::class)
class SessionCountStartTest : MainScreenStart() {
    @Test
    fun theFifteenthSessionBringsTheHudGuide() {
        val main = startWithHome {
            AppPreferences.setActivitySessionCount(14L)
            AppOptions.setTimeSwipeLearned(true)
            AppOptions.setTutorialInspectorTouchDone(true)
        }
        StartTest.runUntil { main.win.getGuideController().currentGuide is GuideTask }
        assertEquals(15L, AppPreferences.getActivitySessionCount())
        assertTrue(main.win.getGuideController().currentGuide is GuideTask)
    }
}
