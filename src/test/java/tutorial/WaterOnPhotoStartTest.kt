/*
 * Starts the main screen as a returning user, with first recorded version 1000 and a fixed clock.
 * It waits for the banner dialog, checks its message and taps its positive button. It then polls
 * the GL thread until the landscape shown in the window has the id the banner opens.
 */
package tutorial

import android.app.AlertDialog
import android.widget.TextView
import app.platform.RecentItemsController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import yo.activity.StartTest
import yo.notification.rain.SunSandboxRunner

/**
 * An old install (first version 1000, its first launch long done) gets the water banner from the guide chain, and its
 * Try opens the banner's landscape in the window.
 */
@RunWith(SunSandboxRunner::class)
class WaterOnPhotoStartTest : ReturningUserStart() {
    @Test
    fun tryOpensTheLandscape() {
        val main = fragment(startMainScreen {
            TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T03:00:00Z"))
            RecentItemsController.putInt("options.firstVersionCode", 1000)
            RecentItemsController.putString("options.firstLaunchVersion", "1.0")
            returning()
        })
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val banner = ShadowDialog.getLatestDialog() as AlertDialog
        // The heading, the body line and the "New" label all come in this one message text,
        // separated by blank lines.
        assertEquals("Water on photos is moving now!\n\nThe waves reflect the actual wind speed\n\nNew", banner.findViewById<TextView>(android.R.id.message).text)
        banner.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Try", text) }.performClick()
        // runCatching turns a failure while no landscape is ready yet into null, so the polling
        // goes on.
        val landscape = { runCatching { onGl(main) { main.win.glView.screen.landscapeNest.landscape.requireInfo().id } }.getOrNull() }
        StartTest.runUntil { landscape() == "http://landscape.example/l/2544" }
        assertEquals("http://landscape.example/l/2544", landscape())
    }
}
