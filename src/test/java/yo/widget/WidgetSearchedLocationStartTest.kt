/*
 * Runs the app against the local server, creates a mini widget and opens its configuration screen,
 * then walks the picker flow by hand. A typed query's first match is clicked, and the picker's
 * result is fed back into the configuration screen. The preview must then show the place with its
 * temperature, and a fresh picker must list it.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.background.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest
import yo.app.R
import yo.location.ui.mp.search.LocationPickerActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.location.ui.mp.search.view.LocationSearchView
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider

/** A location the app has never stored, searched on a widget's configuration screen: its preview and the recents name it. */
class WidgetSearchedLocationStartTest : WidgetServerStart() {
    @Test
    fun aSearchedLocationShowsOnThePreview() {
        startTheMainScreen()
        StartTest.runUntil { AppHost.isLoadFinished }
        val app = RuntimeEnvironment.getApplication()
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MiniWidgetProvider::class.java, R.layout.empty_layout)
        val screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity::class.java, Intent(app, MiniWidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        screen.findViewById<View>(R.id.location_property).findViewById<View>(R.id.location_name).performClick()
        // The click starts the picker for a result, and its intent is used both to build the
        // picker and to deliver the result back.
        val request = shadowOf(screen).nextStartedActivityForResult
        // on the picker "Reyk" is typed and its match picked
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, request.intent).setup().get()
        val search = picker.findViewById<LocationSearchView>(R.id.search_view)
        (search.getChildAt(0) as EditText).setText("Reyk")
        // Waits until the search view's second child is hidden and at least one result exists;
        // children are reached by index, so this depends on the view's child order.
        StartTest.runUntil { search.getChildAt(1).visibility != View.VISIBLE && search.itemCount > 0 }
        val rows = search.getChildAt(2) as RecyclerView
        // A RecyclerView creates its rows only during layout, so it is measured and laid out by
        // hand before its first row is clicked.
        rows.measure(0, 0)
        rows.layout(0, 0, 480, 800)
        rows.getChildAt(0).performClick()
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val preview = { texts(screen.findViewById(R.id.preview_holder)) }
        StartTest.runUntil { "-4°" in preview() }
        assertTrue(preview().toString(), "Reykjavik" in preview() && "-4°" in preview())
        val again = Robolectric.buildActivity(LocationPickerActivity::class.java, request.intent).setup().get()
        // Index 1 of a new picker's list items must be the searched place, which shows the pick
        // was stored among the recents.
        assertEquals("Reykjavik", (again.getCurrentFragment() as LocationSearchFragment).viewModel.listItems().value[1].title)
    }
}
