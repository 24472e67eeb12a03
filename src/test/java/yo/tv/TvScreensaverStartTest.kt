/*
 * Starts the TV screen, checks that the window lacks the keep-screen-on flag, then turns on
 * "Disable screensaver" through the settings' guided steps. The settings activity is built from
 * the recorded intent, closed, and given back to the TV activity as a cancelled result with no
 * data. The flag is then polled until it is set.
 */
package yo.tv

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.leanback.app.GuidedStepSupportFragment
import app.fragments.TvSettingsFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest
import yo.app.R
import yo.tv.settings.TvSettingsActivity

/** The TV keeps its screen on once "Disable screensaver" is turned on in the TV settings, and not before. */
class TvScreensaverStartTest : TvServerStart() {
    @Test
    fun disablingTheScreensaverKeepsTheScreenOn() {
        startTv()
        // Masks the window's flags with FLAG_KEEP_SCREEN_ON; any nonzero result means the screen
        // stays on.
        val screenOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        // Checked first, so the final assert shows the change came from the option and not from
        // how the screen starts.
        assertFalse(screenOn())
        dock().requireView().findViewById<View>(R.id.settings_button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(TvSettingsActivity::class.java, request).setup().get()
        val step = { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(settings.supportFragmentManager) }
        StartTest.runUntil { step() is TvSettingsFragment && step()!!.actions.isNotEmpty() }
        step()!!.onGuidedActionClicked(step()!!.actions.first { it.title == "Disable screensaver" })
        // Clicking the option opens its own step, so the wait ends when the current step is no
        // longer the settings list.
        StartTest.runUntil { step() !is TvSettingsFragment }
        step()!!.onGuidedActionClicked(step()!!.actions.first { it.title == "On" })
        settings.finish()
        // Nothing travels in this result, so the flag has to follow from the saved option.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        StartTest.runUntil { screenOn() }
        assertTrue(screenOn())
    }
}
