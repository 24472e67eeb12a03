package app.devtools

import app.geometry.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import text.TextField
import tutorial.ReturningUserStart
import yo.activity.StartTest
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.options.UiOptions
import yo.notification.rain.SunSandboxRunner

/**
 * A returning user's 15th session (home Tokyo fixed) gets the HUD's guide: a drag upwards from the time bar hides the
 * HUD and saves it hidden, the guide goes on to its tap on the temperature, and that tap shows the HUD again.
 */
@RunWith(SunSandboxRunner::class)
class HudSwipeStartTest : ReturningUserStart() {
    @Test
    fun aDragUpHidesTheHud() {
        val main = fragment(startMainScreen {
            AppPreferences.setActivitySessionCount(14L)
            returning()
        })
        val screen = main.win.glView.screen
        val shows = { s: String -> onGl(main) { StartTest.all(screen).filterIsInstance<TextField>().any { it.isWorldVisible && it.text == s } } }
        StartTest.runUntil { shows("To hide weather information, drag it upwards") }
        val start = onGl(main) { screen.timeBarController.timeBar.let { it.localToGlobal(Vec2(it.width / 2, it.height / 2)) } }
        touch(main, *(0..6).map { Vec2(start.x, start.y - it * 50f) }.toTypedArray())
        StartTest.runUntil { AppOptions.isHudHidden() && shows("Tap the temperature to reveal weather information") }
        assertFalse(UiOptions.hud.isVisible)
        assertTrue(AppOptions.isHudHidden())
        tap(main, screen.inspectorFolderController.getTemperatureIndicator())
        StartTest.runUntil { AppOptions.isHudSwipeDownDone() }
        assertTrue(UiOptions.hud.isVisible)
        assertTrue(AppOptions.isHudSwipeDownDone())
        assertEquals("GL", onGl(main) { "GL" })
    }
}
