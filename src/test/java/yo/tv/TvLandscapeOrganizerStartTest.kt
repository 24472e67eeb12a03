/*
 * Starts the TV activity, runs its GL thread and takes the renderer's stage, finds the landscape
 * button among the stage's display objects and triggers its click action. Robolectric only records
 * the organizer's start, so the organizer activity is built from the recorded intent. Its browse
 * fragment's adapter is then polled until category rows appear, and at least one row must hold an
 * item.
 */
package yo.tv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import app.devtools.LandscapeButton
import app.tv.organizer.OrganizerBrowseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/** The TV screen's landscape button opens the TV landscape organizer, which lists the landscapes by category. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "television")
class TvLandscapeOrganizerStartTest {
    @Test
    fun organizerListsLandscapes() {
        StartTest.prepare()
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val root = { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment? }
        // The GL thread's lambda dereferences root() with `!!`, so the wait for the root's view
        // comes first.
        StartTest.runUntil { root()?.view != null }
        val stage = StartTest.runGlThreadIn(activity, 960, 540) { root()!!.rootController }.renderer.stage
        // The stage is searched again on each call, so a button added after the first frames is
        // still found.
        val button = { StartTest.all(stage).filterIsInstance<LandscapeButton>().firstOrNull() }
        // The dock fragment is awaited as well before the button is pressed.
        StartTest.runUntil { button() != null && root()!!.childFragmentManager.findFragmentById(R.id.tv_navigation_dock) != null }
        button()!!.onClickAction()
        // peek leaves the started activity in the queue; the next line takes it out.
        StartTest.runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(TvLandscapeOrganizerActivity::class.java.name, intent.component!!.className)
        val organizer = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup().get()
        val browse = { organizer.supportFragmentManager.findFragmentById(R.id.fragment_container) as OrganizerBrowseFragment? }
        // A missing browse fragment or adapter gives an empty list, so the poll keeps going
        // instead of throwing.
        val rows = { (browse()?.adapter as ArrayObjectAdapter?)?.unmodifiableList<ListRow>() ?: emptyList() }
        StartTest.runUntil { rows().isNotEmpty() }
        assertTrue(rows().isNotEmpty())
        // Rows alone could all be empty categories; this checks that some row actually lists a
        // landscape.
        assertTrue(rows().any { it.adapter.size() > 0 })
    }
}
