package app.comment

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.navigation.LandscapeCardController
import app.server.ServersStartTest
import commentlist.CommentItem
import java.io.File
import loading.LoadState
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
 * A landscape card's comments against the comments stand-in (README "Starting the program"): the input's two
 * comments of the landscape show as a tree with their replies, a linked reply shows its thread; with the server
 * gone, the list's error row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class CommentsStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/sample"))
        }
    }

    /** The card of the landscape "/l/<shortId>" (at a linked comment), as the organizer opens it; its list of rows. */
    private fun openCard(shortId: String, commentHex: String? = null): RecyclerView {
        val item = LandscapeCardController.createCardItem("http://landscape.localhost:${server.port}/l/$shortId")
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java).putExtra("item", item.toJsonString())
            .putExtra("locationId", YoModel.locationManager.resolveId(YoModel.locationManager.selectedId)).putExtra("commentHex", commentHex)
        val activity = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        StartTest.runUntil { activity.findViewById<RecyclerView>(R.id.recycler_view) != null }
        return activity.findViewById(R.id.recycler_view)
    }

    @Test
    fun theCommentsShowAsATreeAndTheirErrorWithoutServer() {
        ServersStartTest.prepare(server)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val list = openCard("634")
        val comments = (list.adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        StartTest.runUntil { comments.itemCount == 5 }
        // newest first, each followed by its replies, one level deeper
        val rows = (0 until comments.itemCount).map { comments.getItem(it) as CommentItem }
        assertEquals(listOf("c200" to 1, "c201" to 2, "c100" to 1, "c101" to 2, "c102" to 3), rows.map { it.comment.title to it.depth })
        assertEquals(listOf("Clara", "Dmitri", "Boris", "Anna", "Boris"), rows.map { it.comment.author.name })

        // a link to a reply: the thread of its top-level comment
        val thread = (openCard("634", "c102").adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        StartTest.runUntil { thread.itemCount == 3 }
        assertEquals(listOf("c100", "c101", "c102"), (0 until 3).map { (thread.getItem(it) as CommentItem).comment.title })

        // no server: the list's footer is its error row, with the error and a retry
        server.stop()
        val card = openCard("634")
        val footer = (card.adapter as ConcatAdapter).adapters[2]
        StartTest.runUntil { footer.itemCount == 1 && footer.getItemViewType(0) == LoadState.ERROR.ordinal }
        card.scrollBy(0, card.computeVerticalScrollRange())
        StartTest.runUntil { card.findViewById<TextView>(R.id.textMessage)?.isShown == true }
        assertEquals("No connection", card.findViewById<TextView>(R.id.textMessage).text.toString())
        assertEquals(0, ((card.adapter as ConcatAdapter).adapters[1] as CommentsAdapter).itemCount)
    }
}
