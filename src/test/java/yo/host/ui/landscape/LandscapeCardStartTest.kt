/*
 * Starts one local WeatherServer for the class from the organizer resources, then walks through
 * the card of the organizer's current landscape. It checks the title, cover, comment editor and
 * the single served comment. It then checks Share's chooser and the image it streams. Last, the
 * primary button's result is handed back to the main activity, which closes the organizer.
 * Robolectric delivers neither the started activity nor its result by itself. So the test builds
 * the card from the recorded intent and passes the result back with receiveResult.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.comment.CommentsAdapter
import app.server.ServersStartTest
import commentlist.CommentItem
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import weatherserver.WeatherServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * The card of the organizer's current landscape, opened by its Comments action, against the local weather server
 * (input of NearbyLandscapesStartTest): its cover, its actions, its comments (the server's), Share's chooser; Open answers the organizer,
 * which closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LandscapeCardStartTest {
    companion object {
        /**
         * Set once in startServer before any test and stopped after all tests.
         */
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/organizer"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun theCardOpensWithItsCoverActionsAndComments() {
        val main = OrganizerStartTest.startMainScreen { ServersStartTest.prepare(server) }
        val organizer = OrganizerStartTest.openOrganizer(main)
        val actions = organizer.requireView().findViewById<ViewGroup>(R.id.current_landscape_actions)
        val buttons = (0 until actions.childCount).map { actions.getChildAt(it) as Button }
        // The list and order are exact, so any new or reordered action fails here.
        assertEquals(listOf("Properties", "Comments"), buttons.map { it.text.toString() })
        buttons.first { it.text.toString() == "Comments" }.performClick()
        // The record keeps the intent the card was started with; it is reused below to build the
        // card and to route its result back.
        val opened = shadowOf(main.requireActivity()).nextStartedActivityForResult
        assertEquals(LandscapeCardActivity::class.java.name, opened.intent.component!!.className)
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, opened.intent).setup().get()
        StartTest.runUntil { card.findViewById<RecyclerView>(R.id.recycler_view) != null }
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals("Classic", card.findViewById<androidx.appcompat.widget.Toolbar>(R.id.card_toolbar).title.toString())
        // The full cover (the built-in landscape's bundled one) stands over the thumbnail.
        StartTest.runUntil { card.findViewById<ImageView>(R.id.landscapeCover)?.isShown == true }
        assertTrue(card.findViewById<ImageView>(R.id.landscapeCover).drawable != null)
        assertTrue(card.findViewById<View>(R.id.comment_editor).isShown)
        // The RecyclerView's adapter is a ConcatAdapter, and the comments come from its second
        // child adapter.
        val comments = (list.adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        StartTest.runUntil { comments.itemCount == 1 }
        assertEquals("Boris", (comments.getItem(0) as CommentItem).comment.author.name)

        // Share (the toolbar's item 16) sends that cover.
        shadowOf(card).nextStartedActivity // the card's own start: Robolectric keeps one record of the app's starts
        assertTrue(card.findViewById<androidx.appcompat.widget.Toolbar>(R.id.card_toolbar).menu.performIdentifierAction(16, 0))
        // The share intent may be started after setup work completes, so the test waits until a
        // start is recorded.
        StartTest.runUntil { shadowOf(card).peekNextStartedActivity() != null }
        val chooser = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // A non-null bitmap proves the shared URI opens through the content resolver and holds a
        // decodable image.
        assertTrue(card.contentResolver.openInputStream(stream).use { BitmapFactory.decodeStream(it) } != null)
        // the chooser's OK may come back without data; the card takes no result from it
        shadowOf(card).receiveResult(chooser, Activity.RESULT_OK, null)

        // Scrolling back to the top brings the primary button on screen, so it can be found shown
        // before it is clicked.
        list.scrollToPosition(0)
        StartTest.runUntil { card.findViewById<View>(R.id.card_primary_button)?.isShown == true }
        card.findViewById<View>(R.id.card_primary_button).performClick()
        assertTrue(card.isFinishing)
        // receiveResult matches the original request by its intent, so the result reaches whatever
        // started the card for a result.
        shadowOf(main.requireActivity()).receiveResult(opened.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        // The organizer closes after the result is handled, so the test waits for it to become
        // hidden.
        StartTest.runUntil { !organizer.isVisible }
        assertTrue(!organizer.isVisible)
    }
}
