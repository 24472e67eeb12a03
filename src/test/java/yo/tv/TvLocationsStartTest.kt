package yo.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import app.alarm.NotificationOptions
import app.location.LocationInfo
import app.location.LocationRepository
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** TV locations: a location picked in the TV search, and then a row picked in the dock, becomes the current one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "television")
class TvLocationsStartTest {
    @Test
    fun theSearchAndTheDockMakeTheirLocationCurrent() {
        StartTest.prepare()
        // a TV has no touch screen: the remote's keys move the focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val root = { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment? }
        StartTest.runGlThreadIn(activity, 960, 540) { root()!!.rootController }
        // rain notifications off: their sunrise (sun.SunTimes) can't run here, Robolectric never loads sun.* into its sandbox
        NotificationOptions.rainOptions.isEnabled = false
        // what the search's pick leaves: the location's info, loaded from the location server
        for (id in listOf("524901", "2643743")) {
            LocationRepository.add(LocationInfo.fromJson("""{"server":{"id":"gn:$id","name":"N$id","path":"2017370/R/N$id","latitude":"55.7","longitude":"37.6"}}""")!!)
        }
        // the left key's handler opens the dock (the key reaches the screen once the landscape shows)
        root()!!.showCurrentLocation()
        val dock = root()!!.childFragmentManager.findFragmentById(R.id.tv_navigation_dock) as NavigationFragment
        val current = { YoModel.locationManager.let { it.resolveId(it.selectedId) } }
        for (id in listOf("gn:524901", "gn:2643743")) {
            // the dock's search orb opens the TV search, which answers with the picked location
            dock.requireView().findViewById<View>(R.id.search_orb_view).performClick()
            val search = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(TvSearchActivity::class.java.name, search.component!!.className)
            shadowOf(activity).receiveResult(search, Activity.RESULT_OK, Intent().putExtra("extraLocationId", id))
            assertEquals(id, current())
        }
        // the first location's row (the home), picked in the dock
        root()!!.showCurrentLocation()
        StartTest.runUntil { dock.locationGrid.findViewHolderForAdapterPosition(0) != null }
        val row = dock.locationGrid.findViewHolderForAdapterPosition(0)!!.itemView
        row.requestFocus()
        row.performClick()
        assertEquals("gn:524901", current())
    }
}
