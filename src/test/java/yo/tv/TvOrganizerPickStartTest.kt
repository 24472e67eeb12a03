/*
 * From the TV screen that startTv sets up, triggers the landscape button, builds the organizer
 * from the recorded intent and finds the Village's card across all category rows. The card is
 * clicked through a view that the row's own presenter creates and binds, and the organizer's
 * result is handed back to the TV activity. The test then polls the landscape on the stage, read
 * on the GL thread, until its info carries the Village id.
 */
package yo.tv

import android.widget.FrameLayout
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import app.devtools.LandscapeButton
import app.tv.organizer.LandscapeCardItem
import app.tv.organizer.OrganizerBrowseFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest
import yo.app.R
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/** A landscape picked in the TV landscape organizer (the Village) becomes the landscape on the TV screen's stage. */
class TvOrganizerPickStartTest : TvServerStart() {
    @Test
    fun thePickedLandscapeReachesTheStage() {
        val stage = startTv()
        StartTest.all(stage).filterIsInstance<LandscapeButton>().first().onClickAction()
        StartTest.runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val organizer = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, request).setup().get()
        val browse = { organizer.supportFragmentManager.findFragmentById(R.id.fragment_container) as OrganizerBrowseFragment? }
        // Each row's adapter is flattened into adapter and item pairs, so the card keeps the
        // adapter that can give its presenter; the cast assumes every item in every row is a
        // LandscapeCardItem.
        val village = {
            (browse()?.adapter as ArrayObjectAdapter?)?.unmodifiableList<ListRow>().orEmpty().flatMap { r -> (0 until r.adapter.size()).map { r.adapter to r.adapter.get(it) } }
                .firstOrNull { (it.second as LandscapeCardItem).landscapeItem.landscapeId == "com.yowindow.village2" }
        }
        StartTest.runUntil { village() != null }
        // the remote's click on the Village's card
        val (cards, card) = village()!!
        // No browse view is laid out, so the card's view is created and bound through its
        // presenter, and the click on that view makes the organizer finish.
        val presenter = cards.getPresenter(card)
        val holder = presenter.onCreateViewHolder(FrameLayout(organizer))
        presenter.onBindViewHolder(holder, card)
        holder.view.performClick()
        StartTest.runUntil { organizer.isFinishing }
        // The organizer's own result code and intent are passed back unchanged, as the TV activity
        // would receive them.
        shadowOf(activity).receiveResult(request, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
        // The landscape belongs to the stage, so its id is read inside onGl.
        val landscape = { onGl { win().glView.screen.landscapeNest.landscape.getInfo()?.id } }
        StartTest.runUntil { landscape() == "com.yowindow.village2" }
        assertEquals("com.yowindow.village2", landscape())
    }
}
