/*
 * Hosts a weather settings screen that binds the observable items of a WeatherSettingsViewModel to
 * views. initHost inflates the layout and subscribes four inner listeners to the view model's
 * items. It also installs two dialog callbacks and only then calls onViewCreated; onHostDestroying
 * removes the same listeners before onViewDestroyed. Property and switch items reach their views
 * through toViewId, and navigation requests start child settings activities for a result. Those
 * results go back to the view model directly, or are parked in pendingRequestCode if they arrive
 * before the screen is created or before async access is ready.
 */
package yo.ui.settings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.android.ext.setVisibleOrGone
import app.res.Layouts as LayoutIds
import app.res.ViewIds
import app.menu2.YoActivity
import app.stations.SettingsItem as RadarFrame
import app.stations.WeatherSettingsViewModel
import insets.EdgeInsetsHelper
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import ui.ButtonState
import app.map.MapRequest
import uimodel.ProgressState
import settingsui.ItemState as SwitchState
import callback.Callback1
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.core.log
import yo.lib.mp.model.YoModel
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

class WeatherSettingsActivity : YoActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherSettingsViewModel

    private val propertyListener = PropertyListener()

    /**
     * Each event is cast to RadarFrame, so an event of any other type fails with a
     * ClassCastException; the same cast pattern is used by the other three listeners.
     */
    private inner class PropertyListener(): ChangeListener<Any> {
        override fun onEvent(event: Any) {
            onPropertyChanged(event as RadarFrame)
        }

        fun onPropertyChanged(item: RadarFrame) {
            updateProperty(item)
        }
    }

    private val switchListener = SwitchListener()

    private inner class SwitchListener(): ChangeListener<Any> {
        override fun onEvent(event: Any) {
            onSwitchChanged(event as SwitchState)
        }

        fun onSwitchChanged(item: SwitchState) {
            updateSwitch(item)
        }
    }

    private val navigationListener = NavigationListener()

    private inner class NavigationListener(): ChangeListener<Any> {
        override fun onEvent(event: Any) {
            onNavigationChanged(event as MapRequest)
        }

        fun onNavigationChanged(item: MapRequest) {
            openSettingsScreen(item)
        }
    }

    private val buttonListener = ButtonListener()

    private inner class ButtonListener(): ChangeListener<Any> {
        override fun onEvent(event: Any) {
            onButtonChanged(event as ProgressState)
        }

        fun onButtonChanged(item: ProgressState) {
            updateButton(item)
        }
    }

    override fun initHost(savedInstanceState: Bundle?) {
        // This flag is set before the view model is obtained, and onActivityResult reads it to
        // decide whether a result can go straight to the view model or must be parked.
        created = true
        setContentView(LayoutIds.LAYOUT_WEATHER_SETTINGS)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> handleBackClick(view) }

        // checkNotNull throws IllegalStateException if no action bar is present even after
        // setSupportActionBar.
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)

        setTitle(Localizer.localize("Weather"))

        // ViewModelProvider hands back the same view model instance for this activity across
        // configuration changes, so the listeners attach to whatever state it already holds.
        viewModel = ViewModelProvider(this)[WeatherSettingsViewModel::class.java]
        viewModel.currentItem.addListener(propertyListener)
        viewModel.forecastItem.addListener(propertyListener)
        viewModel.locationItem.addListener(propertyListener)
        viewModel.actions.addListener(navigationListener)
        viewModel.waterTemperatureItem.addListener(switchListener)
        viewModel.uvIndexItem.addListener(switchListener)
        viewModel.rainChanceItem.addListener(switchListener)
        viewModel.fixWeatherItem.addListener(buttonListener)
        viewModel.messageCallback = Callback1 { state -> handleConfirmState(state) }
        viewModel.confirmCallback = Callback1 { state -> handleAlertState(state) }
        // This is called after every listener and both callbacks are attached, so any item or
        // dialog it triggers already has a receiver.
        viewModel.onViewCreated()

        // -1 means nothing is parked; a request code that arrived early is replayed here, once the
        // view model exists.
        if (pendingRequestCode != -1) {
            handleActivityResult(pendingRequestCode)
        }

        EdgeInsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    override fun onHostDestroying() {
        // This mirrors the registrations in initHost: each listener object is removed from every
        // item it was added to.
        viewModel.currentItem.removeListener(propertyListener)
        viewModel.forecastItem.removeListener(propertyListener)
        viewModel.locationItem.removeListener(propertyListener)
        viewModel.waterTemperatureItem.removeListener(switchListener)
        viewModel.uvIndexItem.removeListener(switchListener)
        viewModel.rainChanceItem.removeListener(switchListener)
        viewModel.actions.removeListener(navigationListener)
        viewModel.fixWeatherItem.removeListener(buttonListener)
        viewModel.onViewDestroyed()
        super.onHostDestroying()
    }

    private fun updateProperty(item: RadarFrame) {
        log("WeatherSettingsActivity", "updateProperty: ${item.id}")
        // For example, id 0 resolves to weatherStationButton; an id outside 0 to 5 makes toViewId
        // throw before any view is touched.
        val view = findViewById<PropertyView>(toViewId(item.id))
        view.title = item.title
        view.setSummary(formatSummary(item))
        view.summary.maxLines = 3
        view.setVisibleOrGone(item.visible)
        // The click handler ignores the view and passes only the item id to the view model.
        view.setOnClickListener { android ->
            handlePropertyClick(item, android)
        }
    }

    // Item 5 shows the provider summary, item 0 the selected weather station if there is one
    private fun formatSummary(item: RadarFrame): CharSequence {
        val info = viewModel.currentInfo
        return when (item.id) {
            5 -> item.summary.orEmpty()
            0 -> {
                if (viewModel.currentInfo.getStation() == null) {
                    item.summary.orEmpty()
                } else {
                    // checkNotNull guards the second getStation call, which is made separately
                    // from the null test above.
                    StationsInfoSummaryUtil.buildStationSummary(checkNotNull(viewModel.currentInfo.getStation()))
                }
            }
            else -> item.summary.orEmpty()
        }
    }

    private fun updateButton(item: ProgressState) {
        val button = findViewById<Button>(ViewIds.completeWeatherButton)
        button.text = item.text
        button.isEnabled = item.enabled
        button.setVisibleOrGone(item.visible)
        // Each update replaces the previous click listener, so the button never holds more than
        // one.
        button.setOnClickListener { android ->
            handleButtonClick(android)
        }
    }

    private fun handleButtonClick(android: View?) {
        finishWithResult()
    }

    private fun updateSwitch(item: SwitchState) {
        val switch = findViewById<YoSwitch>(toViewId(item.id))
        // The listener is detached before the text, enabled state and checked state are applied,
        // so setting isChecked in code does not reach handleSwitchChanged. It is reattached
        // afterwards and captures the latest item.
        switch.setOnCheckedChangeListener(null)
        switch.text = item.title
        switch.isEnabled = item.enabled
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = item.isChecked
        switch.setOnCheckedChangeListener { buttonView, isChecked ->
            handleSwitchChanged(item, buttonView, isChecked)
        }
    }

    /**
     * This maps item ids to view ids; for example, 4 gives waterTemperatureSwitch, and any id
     * other than 0 to 5 throws IllegalArgumentException.
     */
    private fun toViewId(id: Int): Int {
        return when (id) {
            0 -> ViewIds.weatherStationButton
            1 -> ViewIds.sunWindButton
            2 -> ViewIds.allergyButton
            3 -> ViewIds.previewWeatherSwitch
            4 -> ViewIds.waterTemperatureSwitch
            5 -> ViewIds.uvIndexSwitch
            else -> throw IllegalArgumentException("Unknown id $id")
        }
    }

    private fun handleSwitchChanged(
        item: SwitchState,
        buttonView: CompoundButton,
        isCheckedNew: Boolean
    ) {
        // Changes not made while the user is pressing the switch are ignored here, on top of the
        // detached listener in updateSwitch.
        if (!buttonView.isPressed) return

        viewModel.showParameterWarning(isCheckedNew, item)
    }

    private fun handlePropertyClick(item: RadarFrame, view: View) {
        viewModel.onPropertyClick(item.id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results received before async access is ready are parked like those before creation.
        if (!isAsyncReady()) {
            // Only one code is held, so a second early result overwrites the first.
            pendingRequestCode = requestCode
            return
        }
        if (!created) {
            pendingRequestCode = requestCode
            return
        }
        handleActivityResult(requestCode)
    }

    /**
     * The sentinel -1 marks that no result is waiting; initHost replays any other value.
     */
    private var pendingRequestCode: Int = -1
    private var created = false

    private fun handleActivityResult(requestCode: Int) {
        viewModel.onActivityResult(requestCode)
    }

    private fun openSettingsScreen(item: MapRequest) {
        // The request code is item.code itself (1, 2 or 3), so the view model's onActivityResult
        // receives the same code it emitted. Any other code throws IllegalStateException.
        val intent = when (item.code) {
            1 -> Intent(this, CurrentWeatherSettingsActivity::class.java)
            2 -> Intent(this, ForecastWeatherSettingsActivity::class.java)
            3 -> Intent(this, LocationWeatherSettingsActivity::class.java)
            else -> throw IllegalStateException("Unexpected state")
        }
        startActivityForResult(intent, item.code)
    }

    private fun finishWithResult() {
        // The caller receives result code 1 before this activity closes.
        setResult(1)
        finish()
    }

    private fun handleBackClick(view: View) {
        // The toolbar's up arrow behaves exactly like the system back action.
        onBackPressed()
    }

    /**
     * This is installed as confirmCallback. Yes calls reloadAll, while No and cancelling the
     * dialog both call onFieldsChanged.
     */
    private fun handleAlertState(item: ButtonState) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(item.message)
        builder.setPositiveButton(Localizer.localize("Yes")
        ) { dialog, which ->
            viewModel.reloadAll()
        }
        builder.setNegativeButton(Localizer.localize("No")
        ) { dialog, which ->
            viewModel.onFieldsChanged()
        }
        builder.setOnCancelListener { viewModel.onFieldsChanged() }
        builder.create().show()

    }

    /**
     * This is installed as messageCallback. Yes calls checkProviderChange, while No and cancelling
     * the dialog both call onProviderChanged.
     */
    private fun handleConfirmState(item: ButtonState) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(item.message)
        builder.setPositiveButton(Localizer.localize("Yes")
        ) { dialog, which ->
            viewModel.checkProviderChange()
        }
        builder.setNegativeButton(Localizer.localize("No")
        ) { dialog, which ->
            viewModel.onProviderChanged()
        }
        val alert = builder.create()
        // The cancel listener is set on the created dialog rather than on the builder; either way,
        // dismissing with back reports the same outcome as No.
        alert.setOnCancelListener { viewModel.onProviderChanged() }
        alert.show()
    }
}
