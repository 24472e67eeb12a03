package app.navigation

import android.content.Intent
import android.net.Uri
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import yo.activity.MainActivity
import yo.activity.StartTest

/**
 * A weather link to a location the server does not know (Paris is not in the input): its info can't be had, so the
 * launch ends where the preload says it does (PreloadTask.completeLandscapeSetup), in its own error naming the location.
 */
class UnknownLocationLinkStartTest : MainScreenStart() {
    @Test
    fun aLinkToAnUnknownLocationEndsInThePreloadsError() {
        val errors = CopyOnWriteArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:${server.port}/weather?location_id=gn:2988507")).addCategory(Intent.CATEGORY_BROWSABLE)
        startMainScreen(link.setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name))
        StartTest.runUntil { errors.isNotEmpty() }
        assertEquals("LocationInfo is null, locationId=gn:2988507, resolvedLocationId=gn:2988507", errors.firstOrNull()?.message)
    }
}
