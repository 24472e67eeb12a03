/*
 * Tests the TV location search screen against a throwaway HTTP server on this machine.
 * withMoscowServer starts that server, opens TvSearchActivity with an extra pointing its location
 * server at the server's port, gives the activity and its search fragment to the check, and stops
 * the server even when the check fails. The server answers on its own thread, so each test submits
 * a query and then polls. Each poll sleeps and drains the main looper, for up to ten seconds. One
 * test checks the listed row and the query string sent; the other seeds the location repository
 * and checks the result intent of a clicked row.
 */
package yo.tv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Row
import app.location.LocationInfo
import app.location.LocationRepository
import app.util.AppContextHolder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class TvSearchFragmentTest {
    /** Runs [check] on the search screen, its location server (one on this machine, as a setting points the search at it) answering Moscow to each query, whose query string [onRequest] gets. */
    private fun withMoscowServer(onRequest: (String?) -> Unit = {}, check: (TvSearchActivity, TvSearchFragment) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // The root context catches every path, so any path the search appends is answered;
        // onRequest sees only the raw query, null when there is none.
        server.createContext("/") { exchange ->
            onRequest(exchange.requestURI.rawQuery)
            val body = """[{"geoname_id":"524901","value":"Moscow, Russia","name":"Moscow"}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val intent = Intent(app, TvSearchActivity::class.java)
                .putExtra("extraLocationServerUrl", "http://localhost:${server.address.port}")
                .putExtra("extraLanguage", "en")
            val activity = Robolectric.buildActivity(TvSearchActivity::class.java, intent).setup().get()
            check(activity, activity.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment)
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun aQueryListsTheLocationsTheServerAnswers() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        var request: String? = null
        withMoscowServer({ request = it }) { _, fragment ->
            fragment.onQueryTextSubmit("Moscow")
            val rows = fragment.resultsAdapter
            val deadline = System.currentTimeMillis() + 10_000
            // A lone row headed "Loading..." does not end the wait, so the answer is not mistaken
            // for its placeholder.
            while (System.currentTimeMillis() < deadline && (rows.size() != 1 || (rows.get(0) as Row).headerItem.name == "Loading...")) {
                Thread.sleep(20)
                // Sleeping gives the server thread time, and idling runs whatever the answer
                // posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals("Moscow, Russia", (rows.get(0) as Row).headerItem.name)
            // The whole query is the failure message, so a missing term=Moscow,
            // max_response_count=100 or citem=tv shows what was sent.
            assertTrue(request!!, request!!.contains("term=Moscow") && request!!.contains("max_response_count=100") && request!!.contains("citem=tv"))
        }
    }

    @Test
    fun aPickedLocationAlreadyKnownAnswersWithItsName() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // Moscow's info, loaded by an earlier pick
        LocationRepository.add(LocationInfo.fromJson("""{"server":{"id":"gn:524901","name":"Moscow","path":"2017370/R/N524901","latitude":"55.7","longitude":"37.6"}}""")!!)
        withMoscowServer { activity, fragment ->
            fragment.onQueryTextSubmit("Moscow")
            // Walks the view tree depth first and takes the parent of the first TextView reading
            // "Moscow, Russia" as the row; it is null while no such text is shown.
            fun row(v: View): View? = if (v is TextView && v.text.toString() == "Moscow, Russia") v.parent as View
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { row(g.getChildAt(it)) } }
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline && row(activity.window.decorView) == null) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // the result picked: the search answers with its id and name at once
            row(activity.window.decorView)!!.performClick()
            val result = shadowOf(activity).resultIntent
            // The expected id has the "gn:" form of the repository entry added above, not the bare
            // geoname_id the server sends.
            assertEquals("gn:524901", result.getStringExtra("extraLocationId"))
            assertEquals("Moscow", result.getStringExtra("extraName"))
        }
    }
}
