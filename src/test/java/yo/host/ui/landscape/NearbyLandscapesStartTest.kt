/*
 * Starts a local weather server on the organizer input once for the class, starts the main screen
 * with that server prepared, and once the home location is resolved opens the organizer and checks
 * that Nearby holds exactly one landscape, first in the view model and then in the item's shown
 * title. The server lives in the companion, so every test of the class shares it between
 * startServer and stopServer.
 */
package yo.host.ui.landscape

import app.server.ServersStartTest
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The organizer against the local weather server (README "Starting the program"), on an input of its own: the home
 * location's landscapes, from the server's location info, listed under "Nearby".
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class NearbyLandscapesStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/organizer"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun theHomeLocationsLandscapesAreListedUnderNearby() {
        val main = OrganizerStartTest.startMainScreen { ServersStartTest.prepare(server) }
        // Nearby depends on the home location, so the organizer is opened only after the home id
        // is the expected one.
        StartTest.runUntil { YoModel.locationManager.getHomeId() == "gn:2267057" }
        val organizer = OrganizerStartTest.openOrganizer(main)
        StartTest.runUntil { OrganizerStartTest.items(organizer, "Nearby").isNotEmpty() }
        val nearby = OrganizerStartTest.viewModel(organizer).categories.value!!.first { it.title == "Nearby" }
        // Compared as a whole list, so an extra, missing or reordered landscape fails the test.
        assertEquals(listOf("http://landscape.weatherapp.example/l/634" to "Tagus view"), nearby.items.map { it.landscapeId to it.name })
        // its item shows the landscape's name
        val titles = { OrganizerStartTest.items(organizer, "Nearby").map { it.findViewById<android.widget.TextView>(yo.app.R.id.title).text.toString() } }
        // Polled, because the row's item views can bind after the view model already holds the
        // category.
        StartTest.runUntil { titles() == listOf("Tagus view") }
        assertEquals(listOf("Tagus view"), titles())
    }
}
