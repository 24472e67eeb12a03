package yo.host.ui.landscape

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.navigation.LandscapeCardController
import app.server.ServersStartTest
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import photo.PhotoSprite
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The landscape and app data servers against the local weather server, on an input of its own (`weatherserver/servers`):
 * the home's Classic gets its animals' skeletons zipped from the app data folder; a Nearby landscape picked in the
 * organizer gets its manifest from the landscape folder; its card shows the server's likes, and a like is counted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LandscapeServerStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/servers"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun aNearbyLandscapeAndTheClassicsAnimalsComeFromTheServer() {
        val main = OrganizerStartTest.startMainScreen { ServersStartTest.prepare(server) }
        StartTest.runUntil { "appdata /landscape/village/storks_0.zip" in server.answered }
        assertTrue(server.answered.toString(), "appdata /landscape/village/storks_0.zip" in server.answered)

        StartTest.runUntil { YoModel.locationManager.getHomeId() == "gn:2267057" }
        val organizer = OrganizerStartTest.openOrganizer(main)
        StartTest.runUntil { OrganizerStartTest.items(organizer, "Nearby").isNotEmpty() && "landscape /l/2469/thumb.jpg" in server.answered }
        // the Random item's thumbnail, by the random landscape's short id
        assertTrue(server.answered.toString(), "landscape /l/2469/thumb.jpg" in server.answered)
        OrganizerStartTest.items(organizer, "Nearby").single().performClick()
        // its manifest, downloaded into the landscape's cache folder and read from there
        val id = "http://landscape.weatherapp.example/l/700"
        val name = { LandscapeInfoCollection.getOrNull(id)?.takeIf { it.hasManifest }?.manifest?.name }
        StartTest.runUntil { name() != null }
        assertTrue(server.answered.toString(), "landscape /l/700/landscape.ywlj" in server.answered)
        assertEquals("Belem shore", name())
        // its photo, downloaded into that folder, shows on the stage
        val photoShown = { runCatching { main.win.glView.screen.landscapeNest.landscape.let { it.requireInfo().id == id && StartTest.all(it).any { d -> d is PhotoSprite && d.isWorldVisible } } }.getOrDefault(false) }
        StartTest.runUntil { photoShown() }
        assertTrue(photoShown())

        // its card: the server's likes (the input's info), then a like
        val item = LandscapeCardController.createCardItem(id)
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java).putExtra("item", item.toJsonString())
            .putExtra("locationId", YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        val likes = { card.findViewById<TextView>(R.id.server_info_likes)?.takeIf { it.isShown }?.text?.toString() }
        StartTest.runUntil { card.findViewById<RecyclerView>(R.id.recycler_view) != null && likes() == "12" }
        assertEquals("12", likes())
        card.findViewById<Button>(R.id.server_info_like).performClick()
        StartTest.runUntil { likes() == "13" }
        assertEquals("13", likes())
    }
}
