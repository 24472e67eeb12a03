/*
 * Starts the TV activity, runs its GL thread on a 960 by 540 surface, opens the dock and presses
 * its settings button, then builds the settings activity from the recorded intent. The settings'
 * current guided step is found through the leanback helper and polled until the top settings list
 * has its actions, then until the About step replaces it; its description text is compared.
 */
package yo.tv

import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment
import app.fragments.AboutGuidanceFragment
import app.fragments.TvSettingsFragment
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
import yo.tv.settings.TvSettingsActivity

/** TV About, opened from the dock's settings orb, shows the app's version. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "television")
class TvAboutStartTest {
    @Test
    fun aboutShowsTheVersion() {
        StartTest.prepare()
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val root = { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment? }
        // The lambda dereferences root() with `!!`, so the root fragment must already be attached
        // by setup().
        StartTest.runGlThreadIn(activity, 960, 540) { root()!!.rootController }
        // the left key's handler opens the dock (the key reaches the screen once the landscape shows)
        root()!!.showCurrentLocation()
        val dock = root()!!.childFragmentManager.findFragmentById(R.id.tv_navigation_dock)!!
        dock.requireView().findViewById<View>(R.id.settings_button).performClick()
        val settings = Robolectric.buildActivity(TvSettingsActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // The lambda is called anew on each poll, because each guided step replaces the previous
        // fragment.
        val step = { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(settings.supportFragmentManager) }
        // The actions are filled in after the step appears, and the lookup below throws on a list
        // without an About entry, so both conditions are awaited.
        StartTest.runUntil { step() is TvSettingsFragment && step()!!.actions.isNotEmpty() }
        // The click is delivered by calling onGuidedActionClicked directly with the action matched
        // by its title.
        step()!!.onGuidedActionClicked(step()!!.actions.first { it.title == "About" })
        StartTest.runUntil { step() is AboutGuidanceFragment }
        assertEquals("Version: 2.46.8", step()!!.guidanceStylist.descriptionView.text.toString())
    }
}
