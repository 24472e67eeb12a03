/*
 * Runs the location UI end to end. It opens the search and clicks the second child of the second
 * row, which starts LocationPropertiesActivity for a result. The location is renamed through the
 * alert dialog and set as home from the menu. The activity's result code and intent are then
 * handed back to the picker by hand, and the test checks the manager's fixed home, the
 * repository's name, and the refreshed first row's subtitle.
 */
package yo.location.ui.mp.search

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationRepository
import app.server.LocalServerStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import yo.activity.StartTest
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.view.LocationSearchView

/** A recent location's properties, opened from its row in the location search: renamed and made the home. */
class LocationPropertiesStartTest : LocalServerStart() {
    @Test
    fun aRecentIsRenamedAndMadeTheHome() {
        val picker = LocationSearchStartTest.openTheSearch()
        // Child 2 of the search view is taken to be its result list.
        val list = picker.findViewById<LocationSearchView>(R.id.search_view).getChildAt(2) as RecyclerView
        val rows = (picker.getCurrentFragment() as LocationSearchFragment).viewModel.listItems()
        // The id is read from the view model before the click, so the later assertions can check
        // the same location.
        val id = rows.value[1].locationId
        // A row's view holder exists only once the list has laid it out, so the test polls for it.
        StartTest.runUntil { list.findViewHolderForAdapterPosition(1) != null }
        (list.findViewHolderForAdapterPosition(1)!!.itemView as ViewGroup).getChildAt(1).performClick()

        // Robolectric records the started activity without launching it, so the properties
        // activity is built from the recorded intent.
        val request = shadowOf(picker).nextStartedActivityForResult
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, request.intent).setup().get()
        shadowOf(properties).clickMenuItem(R.id.rename_item)
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(rename).view as EditText).setText("Home town")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the rename posted on the main looper before the next menu action.
        ShadowLooper.idleMainLooper()
        shadowOf(properties).clickMenuItem(R.id.set_home_item)
        properties.onBackPressed()
        // The picker gets the properties activity's result code and intent as it would on return
        // from that activity.
        shadowOf(picker).receiveResult(request.intent, shadowOf(properties).resultCode, shadowOf(properties).resultIntent)

        assertEquals(id, YoModel.locationManager.fixedHomeId)
        assertEquals("Home town", LocationRepository.requireById(id).getName())
        // the search lists the rows again: the home row shows its new location by its new name
        assertEquals("Home town", rows.value[0].subtitle)
    }
}
