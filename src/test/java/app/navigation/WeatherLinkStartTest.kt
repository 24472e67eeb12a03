/*
 * Checks that a browsable weather link resolves to MainActivity alone. It then starts the main
 * screen with that link and waits until the link's location is the main one.
 */
package app.navigation

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import yo.activity.MainActivity
import yo.activity.StartTest

/** A weather link (http://<host>/weather?location_id=gn:...) opens the main screen at its location. */
class WeatherLinkStartTest : MainScreenStart() {
    @Test
    fun aWeatherLinkOpensTheMainScreenAtItsLocation() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:${server.port}/weather?location_id=gn:3143244")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving the link through the package manager checks the app's intent filters:
        // MainActivity must be the one and only handler.
        val handlers = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(link, 0)
        assertEquals(listOf(MainActivity::class.java.name), handlers.map { it.activityInfo.name })
        val main = fragment(startMainScreen(link.setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)))
        val selector = main.win.getWindowModel().model
        // The selection comes after the start, so it is polled before it is asserted.
        StartTest.runUntil { selector.mainInfo?.id == "gn:3143244" }
        assertEquals("gn:3143244", selector.mainInfo?.id)
    }
}
