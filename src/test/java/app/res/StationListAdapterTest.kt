/*
 * Feeds the station list adapter header, provider, station and error items, lays it out in a real
 * RecyclerView, and reads the bound rows back by adapter position. One test checks that each row
 * type takes its texts from its item. The other checks that picking a provider moves the single
 * selection and reaches the listener once, and that station clicks go to their own callback
 * without selecting.
 */
package app.res

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.stations.ErrorItem
import app.stations.HeaderItem
import app.stations.ItemType
import app.stations.ProviderItem
import app.stations.StationItem
import app.stations.WeatherState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class StationListAdapterTest {
    /**
     * The shared fixtures are fields, so each test starts from fresh instances, because JUnit
     * creates a new test class object for every test and the second test changes selection state.
     */
    private val header = HeaderItem("Weather service", "p").apply { isExpanded = true; title = "Map" }
    private val byDefault = ProviderItem("default", "Default", null).apply { isSelected = true }
    private val foreca = ProviderItem("foreca", "Foreca", "By Foreca").apply {
        weather = WeatherState().apply { temperature = "+5°" }
    }
    private val station = StationItem("s1", "Hill", "aeris", null).apply {
        extra = "PWS"
        weather = WeatherState().apply { temperature = "+3°"; icon = 2 }
    }
    private val error = ErrorItem("Retry", "Error")

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at a fixed 480 by 4000 pixels, leaving room for the rows to be bound before they are read.
     */
    private fun layout(adapter: StationListAdapter): RecyclerView {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return list
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that wasn't laid out, so the !!
     * fails the test there.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun eachItemTypeGetsItsRowBoundFromTheItem() {
        val adapter = StationListAdapter()
        adapter.addItems(listOf(header, byDefault, foreca, station, error))
        // The view type is the ordinal of the item's type, and position 3 holds the station.
        assertEquals(ItemType.TYPE_STATION.ordinal, adapter.getItemViewType(3))
        val list = layout(adapter)
        assertEquals("Weather service", row(list, 0).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Map", row(list, 0).findViewById<TextView>(R.id.action).text.toString())
        val provider = row(list, 2)
        assertEquals("Foreca", provider.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("By Foreca", provider.findViewById<TextView>(R.id.summary).text.toString())
        assertEquals("+5°", provider.findViewById<TextView>(R.id.weather_label).text.toString())
        val stationRow = row(list, 3)
        assertEquals("Hill", stationRow.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("PWS", stationRow.findViewById<TextView>(R.id.summary).text.toString())
        assertEquals("+3°", stationRow.findViewById<TextView>(R.id.weather_label).text.toString())
        // The error row's button takes the first ErrorItem argument, and its message takes the
        // second.
        assertEquals("Retry", row(list, 4).findViewById<Button>(R.id.action).text.toString())
        assertEquals("Error", row(list, 4).findViewById<TextView>(R.id.message).text.toString())
    }

    @Test
    fun pickingAProviderMovesTheOneSelection() {
        val adapter = StationListAdapter()
        val picked = mutableListOf<Int>()
        adapter.onSelect = { picked.add(it) }
        val stationClicks = mutableListOf<Int>()
        adapter.setOnStationClick { stationClicks.add(it) }
        adapter.addItems(listOf(header, byDefault, foreca, station))
        val list = layout(adapter)
        row(list, 2).findViewById<RadioButton>(R.id.radio).performClick()
        assertTrue(foreca.isSelected)
        assertFalse(byDefault.isSelected)
        // Picking the selected row again changes nothing.
        row(list, 2).performClick()
        // A single entry, because the second click on the already selected row does not call
        // onSelect again.
        assertEquals(listOf(2), picked)
        // A station row reports its position and leaves selection to the caller.
        row(list, 3).performClick()
        assertEquals(listOf(3), stationClicks)
        assertFalse(station.isSelected)
    }
}
