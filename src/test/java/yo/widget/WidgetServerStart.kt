package yo.widget

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.server.ServersStartTest
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication

/** The start against the local server on the widgets' input (home Tokyo; Reykjavik, Toronto), for the widget and picker start tests. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
abstract class WidgetServerStart {
    companion object {
        lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/widgets"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()

        /** The main screen as a returning user, up to its content. */
        fun startTheMainScreen(): MainActivity {
            ServersStartTest.prepare(server)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StartTest.runUntil { main.findViewById<View>(R.id.main_content) != null }
            return main
        }

        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView -> listOf(v.text.toString())
            else -> emptyList()
        }
    }
}
