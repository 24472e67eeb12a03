/*
 * Shows the current-weather settings screen: a single list of provider rows and weather-station
 * rows whose content and behaviour come from a view model. `initHost` wires the view model's
 * requests to dialogs, the browser, the stations map screen and list scrolling, and wires the
 * adapter's clicks back to view-model calls. Whenever the view model reports updated stations,
 * `rebuildItems` rebuilds the flat list from scratch, so the adapter holds no state of its own.
 * Click handlers turn adapter positions into indexes in the view model's lists using where the
 * header items sit. The adapter and layout manager must be installed before `rebuildItems` and the
 * scroll code run, because both cast them from the `RecyclerView`.
 */
package yo.weather.ui.mp

import app.init.AppInitializer
import app.data.Bundle2 as MapBundle
import i18n.Localizer
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.menu2.YoActivity
import app.intent.applyIntent
import app.stations.ErrorItem
import app.res.StationListAdapter as ProviderItemAdapter
import app.stations.HeaderItem
import app.stations.ItemType
import app.stations.SelectableItem
import app.stations.StationItem
import app.stations.WeatherSettingsViewModel2 as WeatherSettingsViewModel
import app.ui.intent.toBundle
import app.ui.intent.toMap
import insets.EdgeInsetsHelper
import screen.BrowserHelper
import ui.ActivityResult
import ui.ButtonState
import loading.LoadState
import app.map.MapRequest
import report.ErrorReporter
import rs.core.event.ChangeListener
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity : YoActivity(YoModel.buildAsyncAccess()) {
    /**
     * Kept in a field so that the same listener instance can be removed from `separateState` in
     * `onHostDestroying`.
     */
    private val titleObserver = ChangeListener<String> { title ->
        setTitle(title)
    }
    private lateinit var viewModel: WeatherSettingsViewModel
    /**
     * Snapshot of the license state, compared in `onStart` to redraw rows when the license changed
     * while the screen was in the background.
     */
    private var isUnlimited = false

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(R.layout.current_weather_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Taken before the list is first built, so a later `onStart` only redraws when the value
        // really changed since then.
        isUnlimited = YoModel.licenseManager.isUnlimited
        val factory = ViewModelProvider(this)
        viewModel = factory.get(WeatherSettingsViewModel::class.java)

        // The toolbar title follows the view model's `separateState` value for as long as the
        // screen lives.
        viewModel.separateState.add(titleObserver)
        viewModel.setOnProviderChanged {
            selectItem(it)
        }
        viewModel.setOnStationAddRequested { state ->
            dispatchState(state)
        }
        viewModel.setOnDialogRequested { message ->
            showErrorMessage(message)
        }

        viewModel.setOnLinkRequested {
            openLink(it)
        }
        viewModel.setOnStationSelectedListener {
            onMapRequest(it)
        }
        viewModel.setOnStationCreated {
            onItemScrollRequest(it)
        }
        viewModel.setOnLicenseRequested {
            NavigationHelper.showPrompt(this)
        }
        viewModel.setOnStationLicenseRequested {
            handleAction(it)
        }

        viewModel.setOnFinish {
            finishActivity()
        }

        // It must be a `LinearLayoutManager`, because `scrollToItem` casts to that type.
        getRecyclerView().layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = ProviderItemAdapter()
        // Adapter callbacks report flat list positions, and the handlers below map them to entries
        // in the view model's provider or station lists.
        adapter.onSelect = { index ->
            handleProviderItemClick(adapter, index)
        }
        adapter.setOnStationClick { index ->
            handleStationItemClick(adapter, index)
        }
        // When the adapter reports a bound item, only a `StationItem` is passed on, to
        // `onStationDeleteRequested`; other item types are ignored.
        adapter.setOnBound { item ->
            handleItemSelect(item)
        }
        adapter.setOnActionClick {
            onRetryClick()
        }
        adapter.setOnAddStationClick {
            onRefreshClick(it)
        }
        adapter.setOnItemClick {
            onProviderChanged(it as HeaderItem)
        }

        getRecyclerView().adapter = adapter

        // Intent extras are converted to a map before the view model gets them; with no extras the
        // view model receives null.
        viewModel.setArguments(intent.extras?.let { MapBundle(it.toMap()) })
        // The update listener is registered after the arguments are set, and `rebuildItems` is
        // then called once directly to fill the list.
        viewModel.setOnStationsUpdated {
            onViewModelChanged()
        }
        rebuildItems()
        EdgeInsetsHelper.applyInsets(findViewById<View>(android.R.id.content))
    }

    /**
     * Shows a notice for the button's message, and `onAccept` runs only if the notice reports
     * acceptance.
     */
    private fun handleAction(button: ButtonState) {
        NavigationHelper.showNotice(this, button.message) {
            runAction(button)
        }
    }

    private fun runAction(button: ButtonState) {
        button.onAccept?.invoke()
    }

    private fun invokeOnSuccess(button: ButtonState) {
        button.onAccept?.invoke()
    }

    private fun invokeOnFailure(button: ButtonState) {
        button.onDecline?.invoke()
    }

    private fun invokeOnCancel(button: ButtonState) {
        button.onCancel?.invoke()
    }

    /**
     * Detaches the title listener and empties the adapter's list so no stale rows outlive the
     * screen.
     */
    override fun onHostDestroying() {
        viewModel.separateState.remove(titleObserver)
        getProviderAdapter().getItems().clear()
    }

    private fun scrollToItem(item: SelectableItem) {
        // `indexOfItem` gives a negative index for an item not in the list, and then nothing
        // scrolls; offset 0 puts the row at the top of the viewport.
        val index = getProviderAdapter().indexOfItem(item)
        if (index < 0) return
        val layoutManager  = getRecyclerView().layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(index, 0)
    }

    private fun getRecyclerView(): RecyclerView {
        return findViewById<RecyclerView>(R.id.list)
    }

    private fun getProviderAdapter(): ProviderItemAdapter {
        return getRecyclerView().adapter as ProviderItemAdapter
    }

    private fun openLink(link: String) {
        val url = Uri.parse(link)
        BrowserHelper.openUri(this, url)
    }

    /**
     * Offers three outcomes, which map in order to the button's `onAccept`, `onDecline` and
     * `onCancel`; any of these may be null and is then skipped.
     */
    private fun dispatchState(state: ButtonState) {
        NavigationHelper.showOptions(
            this,
            state.message,
            { invokeOnSuccess(state) },
            { invokeOnFailure(state) },
            { invokeOnCancel(state) }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than `RESULT_OK` are dropped here, without reaching the view model or
        // `super`.
        if (resultCode != Activity.RESULT_OK) return
        val result = ActivityResult(requestCode, resultCode)
        // The intent data is applied to the result before the view model sees it.
        result.applyIntent(data)
        viewModel.onActivityResult(result)
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun openStationsMap(state: MapRequest) {
        // Only request code 11 opens the map; the same code is passed to `startActivityForResult`,
        // so the answer returns to `onActivityResult` with that `requestCode`.
        if (state.code == 11) {
            val intent = Intent(this, StationsMapActivity::class.java)
            // The map is only opened when the request carries its parameters
            val extras = toBundle(state.data.toMap())
            intent.putExtras(extras)
            startActivityForResult(intent, state.code)
        }
    }

    private fun onConfirmYes(dialog: DialogInterface?, which: Int) {
        viewModel.onCurrentWeatherSelected()
    }

    private fun onConfirmNo(dialog: DialogInterface?, which: Int) {
        viewModel.onCurrentWeatherCancelled()
    }

    private fun onMapRequest(state: MapRequest) {
        openStationsMap(state)
    }

    private fun onItemScrollRequest(item: SelectableItem) {
        scrollToItem(item)
    }

    private fun showErrorMessage(message: String) {
        showConfirmDialog(message)
    }

    private fun selectItem(item: SelectableItem) {
        getProviderAdapter().refreshItem(item)
    }

    private fun onProviderChanged(header: HeaderItem) {
        viewModel.onStationMapButtonClick()
    }

    private fun onViewModelChanged() {
        rebuildItems()
    }

    private fun onRetryClick() {
        viewModel.onStationSettingsClick()
    }

    private fun onRefreshClick(index: Int) {
        viewModel.onLinkClick()
    }

    // Positions are counted from the header item that precedes each section
    private fun handleProviderItemClick(adapter: ProviderItemAdapter, providerIndex: Int) {
        // With the map item at position 0 and three providers at 1 to 3, a click at 2 gives index
        // 1 and selects `providerItems[1]`. With the station header at 4, a click at 5 gives index
        // 4, which is past the providers, so station position 0 selects `stationItems[0]`. A null
        // header stops with an error.
        val header = viewModel.stationMapItem ?: error("Required value was null.")
        val providerListPosition = adapter.indexOfItem(header) + 1
        val index = providerIndex - providerListPosition
        if (index < viewModel.providerItems.size) {
            val item = viewModel.providerItems[index]
            viewModel.onProviderSelected(item)
            return
        }

        val stationHeader = viewModel.stationMapController ?: error("Required value was null.")
        val stationHeaderPosition = adapter.indexOfItem(stationHeader) + 1
        val position = providerIndex - stationHeaderPosition
        if (position < viewModel.stationItems.size) {
            val item = viewModel.stationItems[position]
            viewModel.onStationClick(item)
        }
    }

    /**
     * With the station header at 4, global position 6 gives station position 1. A missing header
     * is reported and the click is ignored. A position past the end records the sizes and
     * positions with `ErrorReporter` before throwing.
     */
    private fun handleStationItemClick(adapter: ProviderItemAdapter, globalPosition: Int) {
        val header = viewModel.stationMapController ?: error("Required value was null.")
        val stationHeaderPosition = adapter.indexOfItem(header)
        if (stationHeaderPosition == -1) {
            ErrorReporter.reportException(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
            return
        }

        val position = globalPosition - (stationHeaderPosition + 1)
        check(position >= 0) { "Unexpected stationPosition = $position" }
        if (position > viewModel.stationItems.size - 1) {
            ErrorReporter.put("stationItems.size", viewModel.stationItems.size)
            ErrorReporter.put("stationHeaderPosition", stationHeaderPosition)
            ErrorReporter.put("globalPosition", globalPosition)
            throw IllegalStateException("position > stationItems.size - 1")
        }

        val item = viewModel.stationItems[position]
        viewModel.onStationClick(item)
    }

    private fun handleItemSelect(item: SelectableItem) {
        if (item is StationItem) {
            viewModel.onStationDeleteRequested(item)
        }
    }

    /**
     * Yes calls `onCurrentWeatherSelected` and No calls `onCurrentWeatherCancelled`. Dismissing
     * the dialog any other way, such as with Back, calls neither.
     */
    private fun showConfirmDialog(message: String) {
        val activity = this
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(Localizer.translate("Yes")) { dialog: DialogInterface?, which: Int ->
            activity.onConfirmYes(
                dialog,
                which
            )
        }
        builder.setNegativeButton(Localizer.translate("No")) { dialog: DialogInterface?, which: Int ->
            activity.onConfirmNo(
                dialog,
                which
            )
        }
        builder.create().show()
    }

    /**
     * The list always starts with the map item, then every provider. For example, two providers
     * while loading give [map, p1, p2, loading row]. With stations loaded it ends with the station
     * header, the stations and the add-station row. With no stations it ends with only the
     * add-station row.
     */
    private fun rebuildItems() {
        // Called before any view-model state is read, since the rows built here depend on it.
        AppInitializer.ensureInitialized()
        val loadState = viewModel.stationListModel
        val items = getProviderAdapter().getItems()
        items.clear()

        items.add(viewModel.stationMapItem)
        items.addAll(viewModel.providerItems)

        val stations = viewModel.stationItems
        when (loadState) {
            LoadState.PROGRESS -> {
                items.add(SelectableItem(ItemType.TYPE_LOADING))
            }

            // In the error state the station header is added even when the station list is empty,
            // unlike the normal branch below.
            LoadState.ERROR -> {
                // On error the stations are listed under their header, followed by the footer
                // and then an error row whose action retries.
                items.add(viewModel.stationMapController)
                items.addAll(stations)

                items.add(viewModel.addStationItem)
                items.add(
                    ErrorItem(
                        Localizer.translate("Retry"),
                        Localizer.translate("Error")
                    )
                )
            }

            else -> {
                if (viewModel.stationItems.isEmpty()) {
                    items.add(viewModel.addStationItem)
                } else {
                    items.add(viewModel.stationMapController)
                    items.addAll(stations)
                    items.add(viewModel.addStationItem)
                }
            }
        }

        // The whole list is replaced on every rebuild, so only a full data-set change notification
        // matches it.
        getProviderAdapter().notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // The view model may consume Back first; only when it returns false does the activity
        // handle it normally.
        if (viewModel.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Skipped until asynchronous model access is ready, because the license manager is read
        // right after.
        if (!isAsyncReady()) return
        if (isUnlimited != YoModel.licenseManager.isUnlimited) {
            isUnlimited = YoModel.licenseManager.isUnlimited
            // Only a redraw follows; the rows themselves are not rebuilt, so bound views pick up
            // the new license state.
            getProviderAdapter().notifyDataSetChanged()
        }
    }

    /**
     * Called when the view model asks to finish, closing the screen without setting a result.
     */
    private fun finishActivity() {
        finish()
    }
}
