package app.navigation

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest

/** A location whose weather is unknown (its file has no weather: the wind is NaN), picked on the picker, goes on the main screen's stage. */
class LocationWithoutWeatherStartTest : OwnInputStart() {
    @Test
    fun aLocationWithoutWeatherIsShown() {
        val activity = startMainScreen()
        val main = fragment(activity)
        tap(main, main.win.glView.screen.header.actionsView)
        shadowOf(activity).receiveResult(started()!!, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:3413829"))
        // the GL thread draws on (it answers) with the location on the stage
        val shown = { runCatching { onGl(main) { main.win.getWindowModel().session.location.currentInfo?.id } }.getOrNull() }
        StartTest.runUntil { shown() == "gn:3413829" }
        Thread.sleep(2000)
        assertEquals("gn:3413829", shown())
    }
}
