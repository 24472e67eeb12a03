package app.navigation

import android.content.Intent
import android.net.Uri
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/**
 * A weather link to a location the server does not know (Paris is not in the input): its info can't be had, so the
 * link's location is not selected and the main screen starts on the selection it had, the home, its GL thread alive.
 */
class UnknownLocationLinkStartTest : MainScreenStart() {
    @Test
    fun aLinkToAnUnknownLocationStartsTheMainScreenAtHome() {
        val errors = CopyOnWriteArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:${server.port}/weather?location_id=gn:2988507")).addCategory(Intent.CATEGORY_BROWSABLE)
        val main = fragment(startMainScreen(link.setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)))
        assertEquals(listOf<Throwable>(), errors)
        assertTrue(main.win.isStarted())
        val selector = main.win.getWindowModel().model
        assertEquals("#home", onGl(main) { selector.selectedId })
        assertEquals(YoModel.locationManager.getHomeId(), onGl(main) { selector.currentInfo?.id })
    }
}
