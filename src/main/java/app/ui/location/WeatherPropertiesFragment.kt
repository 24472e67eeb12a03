/*
 * Shows a location's weather properties as a two-line list backed by a LocationPropertiesViewModel
 * taken from the parent fragment. Row clicks go to the view model by position. The view model
 * answers through navigateEvent, and each request starts an activity for result. Each result's
 * request code is then passed back to the view model. The view model must be obtained in
 * onViewCreated before the list is built, and the navigateEvent listener lives from onViewCreated
 * to onDestroyView.
 */
package app.ui.location

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.android.ext.setVisibleOrGone
import app.data.Bundle2
import app.navigation.MapIntents as WeatherIntents
import app.map.MapRequest
import app.menu2.YoFragment
import app.permission.Ids
import app.res.Layouts
import app.res.LayoutRes
import yo.lib.mp.model.ui.StationsInfoSummaryUtil as CalveDorViewModel2
import app.location.properties.LocationPropertiesViewModel
import rs.lib.mp.ui.ListItem

class WeatherPropertiesFragment() : YoFragment() {
    /**
     * Assigned in onViewCreated; reading it earlier throws because it is lateinit.
     */
    private lateinit var viewModel: LocationPropertiesViewModel
    private var adapter: LocationListAdapter? = null
    /**
     * A null request throws IllegalStateException here. The lambda reads resultListener only when
     * called, so that property being declared later does no harm.
     */
    private val itemsListener: (MapRequest?) -> Unit = { request ->
        resultListener(checkNotNull(request))
    }

    init {
        logTag = "WeatherPropertiesFragment"
    }

    private val resultListener: (MapRequest?) -> Unit = { request ->
        startTargetActivity(request)
    }

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onItemSelected(parent, view, position, id)
    }

    private fun getListView(): ListView =
        requireView().findViewById<View>(Ids.list) as ListView

    private fun startTargetActivity(request: MapRequest?) {
        checkNotNull(request)
        val extras = request.data
        val mode = request.code
        // Codes 13 and 14 pick the two map intents and are reused as request codes, and any other
        // code starts nothing.
        if (mode == 13) {
            startActivityForResult(WeatherIntents.open(requireActivity(), extras), 13)
        } else if (mode == 14) {
            startActivityForResult(WeatherIntents.openSecondary(requireActivity(), extras), 14)
        }
    }

    private fun notifyResult(requestCode: Int) {
        viewModel.onActivityResult(requestCode)
    }

    private fun setupList(root: ViewGroup) {
        val activity = this.requireActivity()

        // The location name is set on the title view, which is then hidden.
        val locationLabelView = root.findViewById<View?>(Ids.title) as TextView
        locationLabelView.setText(viewModel.getLocation().getName())
        locationLabelView.setVisibleOrGone(false)

        val weatherItems = viewModel.weatherItems.getValue()
        val listItems = weatherItems.map { item ->
            val listItem = ListItem(item.id, item.title)
            // Rows with a station show its built summary, and the rest use the item's own summary
            // text.
            val subtitle = if (item.station != null) {
                CalveDorViewModel2.buildStationSummary(checkNotNull(item.station))
            } else {
                item.summary
            }
            listItem.setSubtitle(subtitle)
            listItem
        }

        // Row order matches weatherItems, so the clicked position maps straight back to the item
        // in the view model.
        adapter = LocationListAdapter(activity, LayoutRes.two_line_item, listItems)
        val listView = getListView()
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(itemClickListener)
    }

    private fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        viewModel.onWeatherItemClick(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the request code is forwarded; resultCode and data are not passed on.
        notifyResult(requestCode)
    }

    override fun onDestroyView() {
        viewModel.navigateEvent.removeListener(itemsListener)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model is scoped to the parent fragment, so this fragment shares that instance
        // rather than owning its own.
        viewModel = ViewModelProviders.of(this.requireParentFragment()).get(LocationPropertiesViewModel::class.java)
        viewModel.navigateEvent.addListener(itemsListener)
        setupList(view as ViewGroup)
    }

    override fun createContentView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = layoutInflater.inflate(Layouts.weather_properties_fragment, container, false)
        return root as ViewGroup
    }

    companion object Companion {
        fun newInstance(locationId: String?): WeatherPropertiesFragment {
            val instance = WeatherPropertiesFragment()
            val args = Bundle()
            // The location id travels in the fragment arguments under extra_location_id and may be
            // null.
            args.putString("extra_location_id", locationId)
            instance.setArguments(args)
            return instance
        }
    }
}
