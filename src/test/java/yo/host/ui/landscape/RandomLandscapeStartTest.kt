package yo.host.ui.landscape

import app.server.ServersStartTest
import app.time.Timer
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import photo.PhotoSprite
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.RandomLandscapeController

/**
 * The organizer's Random item against the local server, on an input of its own (`weatherserver/random`: the home and
 * three server landscapes, 2469, 700, 705): the random landscape's current one shows, the next one is asked of the
 * server's randomize script, downloaded, and at the switch (its timer brought forward) its photo shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RandomLandscapeStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/random"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun theRandomLandscapeSwitchesToTheNextOneTheServerPicks() {
        val main = OrganizerStartTest.startMainScreen { ServersStartTest.prepare(server) }
        StartTest.runUntil { YoModel.locationManager.getHomeId() == "gn:2267057" }
        val organizer = OrganizerStartTest.openOrganizer(main)
        OrganizerStartTest.items(organizer, "Random").single().performClick()
        val random = YoModel.landscapeManager.randomController
        val photoOf = { id: String -> runCatching { main.win.glView.screen.landscapeNest.landscape.let { it.requireInfo().id == id && StartTest.all(it).any { d -> d is PhotoSprite && d.isWorldVisible } } }.getOrDefault(false) }
        // the current one, the default /l/2469
        StartTest.runUntil { photoOf(random.currentId) }
        assertTrue(random.currentId, random.currentId.endsWith("/l/2469") && photoOf(random.currentId))
        // the next one: asked, answered with another of the input's landscapes, its manifest downloaded
        StartTest.runUntil { random.nextId != null }
        val shortId = checkNotNull(random.nextId) { server.answered.toString() }.substringAfterLast('/')
        assertTrue(shortId, shortId in listOf("700", "705"))
        assertTrue(server.answered.toString(), "landscape /api/randomize_landscape" in server.answered && "landscape /l/$shortId/landscape.ywlj" in server.answered)
        // the switch, its timer brought forward: the main screen shows the next one's photo
        val current = random.currentId
        ReflectionHelpers.getField<Timer>(random, "switchTimer").setDelay(0)
        StartTest.runUntil { random.currentId != current && photoOf(random.currentId) }
        assertTrue(random.currentId, random.currentId.substringAfterLast('/') in listOf("700", "705") && photoOf(random.currentId))
    }
}
