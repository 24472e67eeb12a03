/*
 * Hosts the rewarded-video dialog on a fragment inside a Robolectric activity, shows it, and
 * clicks one button in each test. The buy button must start an activity for result with request
 * code 23 that views the unlimited store page. The watch-video button, with no ad loaded, must
 * report exactly one result with id 2 and close the dialog.
 */
package app.ui.dialog

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.StoreUtil

@RunWith(RobolectricTestRunner::class)
class RewardedVideoDialogTest {
    @Test
    fun buyButtonOpensTheStoreForTheDialogsResult() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        // commitNow attaches the fragment at once, before the dialog is built on it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()

        val dialog = RewardedVideoDialog(fragment, "Landscape", "Get it", 1)
        dialog.showDialog {}
        // Idling the main looper runs the posted work that builds and shows the dialog, so its
        // views can be found.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dialog.findViewById<View>(R.id.add_button).performClick()

        // The free Play edition buys through the in-app store, whose stand-in opens the full version's page.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Robolectric records the started activity with its request code, which must be 23.
        assertEquals(23, started.requestCode)
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals(StoreUtil.getUnlimitedStorePageUrl(), started.intent.dataString)
    }

    @Test
    fun watchVideoEndsUnrewardedWhenNoAdHasLoaded() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()

        val dialog = RewardedVideoDialog(fragment, "Landscape", "Get it", 1)
        val results = mutableListOf<Int>()
        // The rewarded-video button is enabled and added before the dialog is shown, and each
        // result's id is collected in the order it is reported.
        dialog.setRewardedVideoEnabled(true)
        dialog.addRewardedVideoButton()
        dialog.setOnRewardedVideoResult { results.add(it.id) }
        dialog.showDialog {}
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dialog.findViewById<View>(R.id.watch_reward_video).performClick()
        // A second idle lets the work posted by the click finish before the results are read.
        shadowOf(Looper.getMainLooper()).idle()

        // no advertising started here: neither the video nor its fallback plays, the play ends with no reward
        assertEquals(listOf(2), results)
        assertFalse(dialog.dialog.isShowing)
    }
}
