/*
 * Shows leanback guided steps inside a test activity in TV mode and checks their text, their
 * checked actions, and what a click stores or opens. The step to show goes into TvHost's companion
 * slot before the activity is built, and TvHost's initHost adds it as the root step. Before each
 * test, the context is set and the TV flag is turned on; after each test, the flag is turned off.
 * The forecast test changes the fixed home and the stored provider, and its finally block restores
 * both, idling the main looper between changes.
 */
package app.fragments

import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView
import a2.DeviceFlags
import androidx.leanback.app.GuidedStepSupportFragment
import app.location.LocationInfo
import app.location.LocationRepository
import app.menu2.YoFragmentActivity
import app.util.AppContextHolder
import app.util.AsyncResources
import app.weather3.WeatherManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class TvGuidedStepsTest {
    /**
     * Reports itself ready and runs each task at once on the calling thread, so the host activity
     * never waits for resources.
     */
    object Ready : AsyncResources {
        override fun isReady() = true
        override fun runWhenReady(task: Runnable) = task.run()
    }

    /** As TvSettingsActivity hosts the guided steps, with leanback's guided step theme. */
    class TvHost : YoFragmentActivity(Ready) {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme has to be set before super.onCreate, because views are inflated with the
            // theme in force at that point.
            setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep)
            super.onCreate(savedInstanceState)
        }

        override fun initHost(savedInstanceState: Bundle?) {
            // Throws if the companion slot was not filled before the activity was built.
            GuidedStepSupportFragment.addAsRoot(this, step!!, android.R.id.content)
        }

        companion object {
            /**
             * A static slot, because Robolectric constructs the activity itself and no constructor
             * argument can carry the fragment. Each build reads whatever was stored here last.
             */
            var step: GuidedStepSupportFragment? = null
        }
    }

    /**
     * Builds the activity through create, start and resume, then idles the main looper so the
     * guided step's fragment transaction has committed before the caller looks up views or
     * actions.
     */
    private fun show(step: GuidedStepSupportFragment): TvHost {
        TvHost.step = step
        val activity = Robolectric.buildActivity(TvHost::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Before
    fun tvMode() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // Set for every test and cleared in the matching @After, so the TV flag does not leak into
        // other tests.
        DeviceFlags.setTv(true)
    }

    @After
    fun noTvMode() = DeviceFlags.setTv(false)

    @Test
    fun daydreamGuidanceShowsItsHelpWithTheTwoIcons() {
        val activity = show(DaydreamGuidanceFragment())
        val title = activity.findViewById<TextView>(androidx.leanback.R.id.guidance_title)
        assertEquals("Daydream", title.text.toString())
        val help = activity.findViewById<TextView>(R.id.help).text as Spanned
        // The help text must carry exactly two ImageSpans over its whole length, one for each
        // icon.
        assertEquals(2, help.getSpans(0, help.length, ImageSpan::class.java).size)
    }

    @Test
    fun waterStepChecksTheStoredChoiceAndStoresTheClickedOne() {
        // The stored value is set before the step is shown, so the step builds its checked state
        // from it.
        AppOptions.instance.setWaterEnabled(true)
        val step = WaterStepFragment()
        show(step)
        // With the stored value true, only the first of the two actions is checked.
        assertEquals(listOf(true, false), step.actions.map { it.isChecked })
        // Clicking the second action is asserted to store false.
        step.onGuidedActionClicked(step.actions[1])
        assertFalse(AppOptions.instance.isWaterEnabled())
    }

    @Test
    fun settingsRootListsTheStepsAndOpensTheChosenOne() {
        val root = TvSettingsFragment()
        val activity = show(root)
        // The six titles are compared in their listed order.
        assertEquals(listOf("Water", "Disable screensaver", "Daydream", "About", "Current weather", "Weather forecast"), root.actions.map { it.title.toString() })
        root.onGuidedActionClicked(root.actions[0])
        // The click's step change is committed only once the looper runs, so it must idle before
        // the current step is read.
        shadowOf(Looper.getMainLooper()).idle()
        val current = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)
        assertEquals(WaterStepFragment::class.java, current!!.javaClass)
    }

    @Test
    fun forecastStepOffersTheLocationsSourcesAndStoresTheChosenOneWhenItStops() {
        // checkNotNull fails the test at once if the JSON does not parse into a location.
        val info = checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"5128581","name":"New York","path":"6252001/5128638/New York","latitude":"40.7","longitude":"-74.0"}}"""))
        LocationRepository.add(info)
        val manager = YoModel.locationManager
        // Kept so the finally block can put the original home back.
        val oldHome = manager.fixedHomeId
        manager.changeFixedHomeId(info.id)
        try {
            val step = ForecastSourcesFragment()
            TvHost.step = step
            // The controller is kept, unlike in show, so the activity can be paused and stopped
            // later.
            val controller = Robolectric.buildActivity(TvHost::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            // A US location is offered NWS, last; the stored choice ("default") is checked.
            assertEquals(WeatherManager.providerName("nws") ?: "", step.actions.last().title.toString())
            assertEquals(listOf(0), step.actions.indices.filter { step.actions[it].isChecked })
            step.onGuidedActionClicked(step.actions.last())
            // The choice is read back only after pause and stop, since the test's name says it is
            // stored when the step stops.
            controller.pause().stop()
            assertEquals("nws", WeatherManager.getStoredProviderId("forecast"))
        } finally {
            // Puts the forecast provider back to "default", so later tests do not start with NWS
            // stored.
            WeatherManager.setRequestProvider("forecast", "default")
            // The step's change is sent while the test's location is still the home.
            shadowOf(Looper.getMainLooper()).idle()
            manager.changeFixedHomeId(oldHome)
            // Idles again so the return to the old home is handled before the next test starts.
            shadowOf(Looper.getMainLooper()).idle()
            // The location stays in the repository: its pending save is listed twice, and a removal drops one.
        }
    }
}
