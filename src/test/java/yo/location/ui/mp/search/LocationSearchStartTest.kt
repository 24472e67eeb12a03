package yo.location.ui.mp.search

import android.content.Intent
import android.view.View
import android.widget.EditText
import app.server.LocalServerStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import yo.activity.StartTest
import yo.app.R
import yo.location.ui.mp.search.view.LocationSearchView

/** The location search asks the local weather server; a query with no match, typed on, ends its progress. */
class LocationSearchStartTest : LocalServerStart() {
    companion object {
        /** The search that the header's location button opens (MainFragment.openLocationSearch: it first pauses the main
         *  window on its GL thread, which the start has not yet). */
        fun openTheSearch(): LocationPickerActivity {
            val main = startTheMainScreen()
            return Robolectric.buildActivity(LocationPickerActivity::class.java, Intent(main, LocationPickerActivity::class.java)).setup().get()
        }
    }

    @Test
    fun theSearchListsTheServersMatches() {
        val picker = openTheSearch()
        val search = picker.findViewById<LocationSearchView>(R.id.search_view)
        val rows = (picker.getCurrentFragment() as LocationSearchFragment).viewModel.listItems()
        val progress = search.getChildAt(1)
        for ((query, names) in listOf("Lis" to listOf("Lisbon, Portugal"), "oslo" to listOf("Oslo, Norway"), "Nowh" to listOf(), "Nowhere" to listOf())) {
            (search.getChildAt(0) as EditText).setText(query)
            StartTest.runUntil { progress.visibility != View.VISIBLE }
            assertEquals(View.GONE, progress.visibility)
            assertEquals(names, rows.value.map { it.title })
            assertEquals(names.size, search.itemCount)
        }
    }
}
