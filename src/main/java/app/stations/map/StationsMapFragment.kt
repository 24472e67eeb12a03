/*
 * Builds a plain ListView and, once the view exists, wires it to a fragment-scoped
 * StationsMapViewModel: the arguments become its Bundle2, stationsData updates refill the list,
 * and a row click hands that station to the view model. The view model answers through
 * locationListener, which sets RESULT_OK with the returned extras and finishes the activity, or
 * through upgradeListener, which shows a prompt. The license is checked on each resume and the
 * stations listener is dropped with the view.
 */
package app.stations.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.data.Bundle2
import app.stations.StationItem
import app.stations.StationsMapViewModel
import app.ui.intent.toBundle
import app.ui.intent.toMap
import rs.core.event.ChangeListener
import state.CommenterLoadState
import yo.weather.ui.mp.NavigationHelper

/**
 * The screen StationsMapActivity hosts: the weather stations around the location that
 * StationsMapViewModel loads. Picking one hands its id ("station_id") back to the caller. How a
 * map would draw them is shown nowhere, so they are listed by name and distance (README).
 */
class StationsMapFragment : Fragment() {
    private lateinit var viewModel: StationsMapViewModel
    private lateinit var listView: ListView
    private val stations = ArrayList<StationItem>()
    /**
     * Held in a field so onDestroyView removes the very instance onViewCreated added.
     */
    private val stationsListener = ChangeListener<CommenterLoadState<List<StationItem>>?> { onStationsChanged(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listView = ListView(requireContext())
        return listView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this)[StationsMapViewModel::class.java]
        // With no fragment arguments the view model gets a Bundle2 over an empty map.
        viewModel.setArgs(Bundle2(arguments?.toMap() ?: emptyMap()))
        viewModel.locationListener = { args -> finishWithStation(args) }
        viewModel.upgradeListener = { NavigationHelper.showPrompt(requireActivity()) }
        viewModel.stationsData.add(stationsListener)
        // The position indexes stations, which onStationsChanged fills in the same order as the
        // adapter's rows.
        listView.setOnItemClickListener { _, _, position, _ -> viewModel.onStationRequested(stations[position]) }
        viewModel.requestStationList()
    }

    private fun onStationsChanged(state: CommenterLoadState<List<StationItem>>?) {
        stations.clear()
        state?.data?.let { stations.addAll(it) }
        // One text per station: its name, then the distance on a second line only when the
        // distance text is not empty.
        val rows = stations.map { it.nameString + if (it.distanceText.isEmpty()) "" else "\n" + it.distanceText }
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
    }

    private fun finishWithStation(args: Bundle2) {
        val activity = requireActivity()
        // The extras are the view model's Bundle2 turned back into a Bundle, so the caller reads
        // the keys the view model set.
        activity.setResult(Activity.RESULT_OK, Intent().putExtras(toBundle(args.toMap())))
        activity.finish()
    }

    override fun onResume() {
        super.onResume()
        viewModel.checkLicense()
    }

    override fun onStop() {
        viewModel.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // The view model outlives the view; without this its updates would keep reaching
        // onStationsChanged after the list is gone.
        viewModel.stationsData.remove(stationsListener)
        super.onDestroyView()
    }
}
