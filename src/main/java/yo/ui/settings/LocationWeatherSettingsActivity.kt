/*
 * Shows a list of location weather settings items supplied by WeatherSummaryViewModel and passes
 * item clicks back to it. The view model drives the screen through appTitle, which sets the title,
 * and title, which carries the item list. Its onActivityOpen callback launches a map screen for a
 * result, and on return the view model is refreshed once async access is ready. Each new item list
 * builds fresh ListItems and a new adapter.
 */
package yo.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import app.map.MapRequest
import app.res.ResourceIds
import app.res.ViewIds
import app.menu2.YoActivity
import app.navigation.MapIntents
import app.res.LayoutRes
import app.stations.SettingsItem as RadarFrame
import app.stations.WeatherSummaryViewModel
import app.ui.location.LocationListAdapter
import insets.EdgeInsetsHelper
import rs.lib.mp.ui.ListItem
import yo.lib.mp.model.YoModel

class LocationWeatherSettingsActivity : YoActivity(YoModel.buildAsyncAccess()) {

    private lateinit var viewModel: WeatherSummaryViewModel
    private lateinit var adapter: LocationListAdapter

    /**
     * The getter looks the view up on every access rather than caching it.
     */
    private val listView: ListView
        get() = findViewById(ViewIds.list)

    /**
     * One listener instance is reused each time populateList rebuilds the adapter.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onItemSelected(parent, view, position, id)
    }

    private fun applyTitle(title: String) {
        setTitle(title)
    }

    private fun updateItems(items: List<RadarFrame>) {
        populateList(items)
    }

    private fun handleNavigation(request: MapRequest) {
        launchForResult(request)
    }

    private fun navigateBack(view: View) {
        onBackPressed()
    }

    private fun launchForResult(request: MapRequest) {
        // Code 1 opens MapIntents.open and code 2 opens openSecondary; any other code throws. The
        // same code is reused as the request code, e.g. code 2 starts the activity with
        // requestCode 2.
        val intent = when (request.code) {
            1 -> MapIntents.open(this, request.data)
            2 -> MapIntents.openSecondary(this, request.data)
            else -> throw IllegalArgumentException("Unexpected code ${request.code}")
        }
        startActivityForResult(intent, request.code)
    }

    private fun populateList(items: List<RadarFrame>) {
        val converted = ArrayList<ListItem>(items.size)
        items.forEach { item ->
            val listItem = ListItem(item.id.toString(), item.title)
            // Only the item with id 0 can show a station summary. With a current station it gets
            // the built summary; otherwise, like every other id, it keeps item.summary.
            val summary = if (item.id == 0) {
                if (viewModel.currentStation != null) {
                    // checkNotNull re-reads the property because a smart cast does not hold for
                    // another object's property.
                    StationsInfoSummaryUtil.buildStationSummary(checkNotNull(viewModel.currentStation))
                } else {
                    item.summary
                }
            } else {
                item.summary
            }
            listItem.setSubtitle(summary)
            converted += listItem
        }
        // The old adapter is discarded and replaced on every list update.
        adapter = LocationListAdapter(this, LayoutRes.two_line_item, converted)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    private fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position is passed unchanged; it matches the index in the view model's list because
        // items are converted in order.
        viewModel.openItem(position)
    }

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(ResourceIds.locationWeatherSettings)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> navigateBack(view) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)[WeatherSummaryViewModel::class.java]
        // The listeners use it!!, so a null title or list would throw.
        viewModel.appTitle.onChange {
            applyTitle(it!!)
        }
        viewModel.title.onChange {
            updateItems(it!!)
        }
        viewModel.onActivityOpen = {
            handleNavigation(it!!)
        }
        // This runs after all listeners and the callback are attached, so any change it triggers
        // reaches them.
        viewModel.updateLocationTitle()

        val contentView: View = findViewById(android.R.id.content)
        EdgeInsetsHelper.applyInsets(contentView)
    }

    override fun onHostDestroying() {
        viewModel.reset()
        super.onHostDestroying()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results arriving before async access is ready are dropped without refreshing or calling
        // super.
        if (!isAsyncReady()) {
            return
        }
        viewModel.refresh()
        super.onActivityResult(requestCode, resultCode, data)
    }
}
