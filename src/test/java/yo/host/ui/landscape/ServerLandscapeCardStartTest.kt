package yo.host.ui.landscape

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.comment.CommentsAdapter
import app.server.ServersStartTest
import commentlist.CommentItem
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import photo.PhotoSprite
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel

/** The card of the organizer's current landscape, a server landscape, against the local server (input `card`: the server's comments on landscape 701). */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class ServerLandscapeCardStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/card"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun theCurrentServerLandscapesCardShowsItsComments() {
        val main = OrganizerStartTest.startMainScreen { ServersStartTest.prepare(server) }
        StartTest.runUntil { YoModel.locationManager.getHomeId() == "gn:2267057" }
        // a server landscape that the home's Nearby doesn't list (as one opened from a link) is the home's
        val id = "http://landscape.weatherapp.example/l/701"
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), id)
        StartTest.runUntil { YoModel.landscapeManager.getSelectedLandscapeId() == id }
        // shown on the main screen (its photo downloaded)
        StartTest.runUntil { runCatching { StartTest.all(main.win.glView.screen.landscapeNest.landscape).any { it is PhotoSprite } }.getOrDefault(false) }
        // the main screen's Share (the menu's): its "Landscape file" sends the landscape's file link
        main.openSharing()
        val shareMenu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(shareMenu).clickOnItem((0 until shareMenu.listView.count).first { shareMenu.listView.getItemAtPosition(it) == "Landscape file" })
        val link = shadowOf(main.requireActivity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(link, link!!.contains("Landscape file http://landscape.localhost:${server.port}/l/701/landscape.yla\n"))
        // a report (the help's "Report issue", a low rating): its mail's subject names the landscape by its short id
        main.win.getNativeUiProvider().sendReport()
        val subject = shadowOf(main.requireActivity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_SUBJECT)
        assertTrue(subject, subject!!.endsWith(" #701"))
        val organizer = OrganizerStartTest.openOrganizer(main)
        val actions = { organizer.requireView().findViewById<ViewGroup>(R.id.current_landscape_actions) }
        StartTest.runUntil { actions().childCount > 0 }
        (0 until actions().childCount).map { actions().getChildAt(it) as Button }.first { it.text.toString() == "Comments" }.performClick()
        val opened = shadowOf(main.requireActivity()).nextStartedActivityForResult
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, opened.intent).setup().get()
        StartTest.runUntil { card.findViewById<RecyclerView>(R.id.recycler_view) != null }
        val comments = (card.findViewById<RecyclerView>(R.id.recycler_view).adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        StartTest.runUntil { comments.itemCount == 1 }
        assertEquals(1, comments.itemCount)
        assertEquals("Clara", (comments.getItem(0) as CommentItem).comment.author.name)
        // its Share (the menu's, 16): the chooser, with the landscape's photo as its cover
        shadowOf(card).clickMenuItem(16)
        val chooser = { shadowOf(card).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        StartTest.runUntil { chooser() != null }
        assertEquals("Tagus bank", chooser()?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_SUBJECT)?.substringAfterLast(" | "))
    }
}
