/*
 * Starts a WeatherServer once for the class from the servers input folder and starts the app
 * against it. It stores a commenter token and opens the card of a landscape served there. On the
 * card it taps Reply under the one listed comment, types a text and sends it, then checks authors,
 * depths and the stored message of the two rows. Each step waits through StartTest.runUntil for
 * the view the one before it shows.
 */
package app.comment

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.navigation.LandscapeCardController
import app.server.ServersStartTest
import commentlist.CommentItem
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel

/**
 * A reply to a comment of a landscape card against the comments stand-in, on an input of its own
 * (`weatherserver/servers`): the signed-in commenter's reply is posted and shows under its comment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class CommentReplyStartTest {
    companion object {
        /**
         * One server serves every test of the class; it starts before the first and stops after
         * the last.
         */
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/servers"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun aReplyIsPostedAndShowsUnderItsComment() {
        // Points the app at this server before MainActivity is built.
        ServersStartTest.prepare(server)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // what a sign-in leaves (the sign-in service is a stand-in): the input's commenter "Elena"
        YoModel.settings.setString("commenterToken", "token-elena")
        // The card item comes from a landscape URL on the server's port; the intent carries it as
        // JSON along with the resolved id of the selected location.
        val item = LandscapeCardController.createCardItem("http://landscape.localhost:${server.port}/l/700")
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java).putExtra("item", item.toJsonString())
            .putExtra("locationId", YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        StartTest.runUntil { card.findViewById<RecyclerView>(R.id.recycler_view) != null }
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        // The card's list is a ConcatAdapter; its second part is the comments adapter whose item
        // count the waits watch.
        val comments = (list.adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        StartTest.runUntil { comments.itemCount == 1 }

        // Reply on the comment's row, a text, Send
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StartTest.runUntil { card.findViewById<TextView>(R.id.comment_reply)?.isShown == true }
        card.findViewById<TextView>(R.id.comment_reply).performClick()
        StartTest.runUntil { card.findViewById<EditText>(R.id.comment_input)?.isShown == true }
        card.findViewById<EditText>(R.id.comment_input).setText("Low tide at six.")
        card.findViewById<android.view.View>(R.id.comment_send_button).performClick()
        StartTest.runUntil { comments.itemCount == 2 }
        val rows = (0 until comments.itemCount).map { comments.getItem(it) as CommentItem }
        // The existing comment sits at depth 1, and the reply by the token's commenter nests at
        // depth 2 under it.
        assertEquals(listOf("Felipe" to 1, "Elena" to 2), rows.map { it.comment.author.name to it.depth })
        // The sent plain text comes back wrapped in a paragraph element.
        assertEquals("<p>Low tide at six.</p>", rows[1].comment.message.toString())
    }
}
