package yo.tv

import android.app.Activity
import android.view.View
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Row
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import yo.activity.StartTest
import yo.app.R

/** The location picked in the TV search (Reykjavik, from the location server) becomes the location of the TV screen's stage. */
class TvLocationSwitchStartTest : TvServerStart() {
    @Test
    fun theSearchedLocationReachesTheStage() {
        startTv()
        dock().requireView().findViewById<View>(R.id.search_orb_view).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(TvSearchActivity::class.java, request).setup().get()
        val fragment = search.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment
        fragment.onQueryTextSubmit("Reykjavik")
        val row = { fragment.resultsAdapter.takeIf { it.size() == 1 }?.get(0) as Row? }
        StartTest.runUntil { row()?.headerItem?.name == "Reykjavik, Iceland" }
        // the remote's click on the row: its location info is loaded, and the search ends with it
        ReflectionHelpers.getField<OnItemViewClickedListener>(fragment, "mOnItemViewClickedListener").onItemClicked(null, row()!!.headerItem, null, row())
        StartTest.runUntil { shadowOf(search).resultIntent != null }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).resultIntent)
        StartTest.runUntil { onGl { win().getWindowModel().model.selectedId } != "#home" }
        assertEquals("gn:3413829", onGl { win().getWindowModel().model.selectedId })
    }
}
