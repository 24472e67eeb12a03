package yo.radar

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.radar.ui.RadarFragment

/** The radar: the screen the main screen opens with the radar's base arguments shows the radar fragment. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RadarStartTest {
    @Test
    fun opensTheRadarScreen() {
        StartTest.prepare()
        // opened from the main screen, once the host and the model have loaded
        val main = Robolectric.buildActivity(yo.activity.MainActivity::class.java).setup().get()
        StartTest.runUntil { main.findViewById<android.view.View>(yo.app.R.id.main_content) != null }
        // the radar's tile server is a setting (the debug options' map server): here it points at this machine
        yo.lib.mp.model.options.DebugOptions.mapServerUrl = "http://localhost:8080/radar"
        val intent = Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java).putExtras(RadarFragment.createBaseArguments())
        val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        val fragment = { activity.supportFragmentManager.findFragmentById(yo.app.R.id.fragment_container) }
        StartTest.runUntil { fragment()?.view != null }
        assertTrue(fragment() is RadarFragment)
        assertTrue(fragment()!!.requireView().isShown)
    }
}
