package yo.host.ui.options.comments

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.server.ServersStartTest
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
import yo.lib.mp.model.YoModel

/**
 * Advanced's "Blocked accounts" against the comments stand-in (README "Starting the program"): the signed-in
 * commenter's blocked commenters of the input show, and "Unblock" takes one off the server's list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class BlockedAccountsStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/sample"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    private fun names(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text).text.toString() }

    @Test
    fun blockedCommentersShowAndOneIsUnblocked() {
        ServersStartTest.prepare(server)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // what a sign-in leaves (the sign-in service is a stand-in): the input's commenter "Anna"
        YoModel.settings.setString("commenterToken", "token-anna")

        val intent = Intent(RuntimeEnvironment.getApplication(), MelraRelActivity::class.java)
        val activity = Robolectric.buildActivity(MelraRelActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        StartTest.runUntil { list.isShown && list.childCount == 2 }
        assertEquals(listOf("Boris", "Clara"), names(list))

        list.getChildAt(0).findViewById<Button>(R.id.button).performClick()
        StartTest.runUntil { list.childCount == 1 }
        assertEquals(listOf("Clara"), names(list))
        // the server's list: a new screen shows the one left
        val again = Robolectric.buildActivity(MelraRelActivity::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.list)
        StartTest.runUntil { again.isShown && again.childCount == 1 }
        assertEquals(listOf("Clara"), names(again))
    }
}
