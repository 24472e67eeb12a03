/*
 * Builds the item states of the weather settings screen and reacts to its clicks and results.
 * onViewCreated selects the current location in a WeatherSettingsUtil and then fills all seven
 * item properties. Later events, such as activity results, provider checks and reloads, rerun the
 * update methods. Those methods read either the location's own overrides through the util or
 * WeatherManager's stored providers. Clicks become MapRequest events on actions, and dialogs are
 * requested through messageCallback and confirmCallback; onDispose clears both callbacks and
 * disposes every property.
 */
package app.stations

import app.weather3.WeatherManager
import app.location.LocationInfo
import callback.Callback1
import ui.ButtonState
import settingsui.ItemState
import app.map.MapRequest
import uimodel.ProgressState
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.core.logInfo
import rs.lib.mp.ui.Actor
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

class WeatherSettingsViewModel : Actor() {
    // ---------------------------------------------------------------------------
    // Flow – outputs consumed by the View
    // ---------------------------------------------------------------------------

    @JvmField
    val currentItem = BooleanProperty(SettingsItem(false))

    @JvmField
    val forecastItem = BooleanProperty(SettingsItem(false))

    @JvmField
    val fixWeatherItem = BooleanProperty(ProgressState(false))

    @JvmField
    val waterTemperatureItem = BooleanProperty(ItemState(false))

    @JvmField
    val uvIndexItem = BooleanProperty(ItemState(false))

    @JvmField
    val rainChanceItem = BooleanProperty(ItemState(false))

    @JvmField
    val locationItem = BooleanProperty(SettingsItem(false))
    @JvmField
    val actions = EventDispatcher<MapRequest>()

    @JvmField
    var messageCallback: Callback1<ButtonState>? = null
    @JvmField
    var confirmCallback: Callback1<ButtonState>? = null

    /**
     * The util holds no location until onViewCreated selects one. Until then currentInfo throws,
     * so updateCurrentItem, updateLocationItem and buildSummary must not run.
     */
    private val settingsUtil = WeatherSettingsUtil()

    val currentInfo: LocationInfo
        get() = settingsUtil.currentInfo ?: error("Required value was null.")

    private fun refresh(reset: Boolean) {
        if (reset) {
            // A reset drops both overrides and applies the location through clearProvider, without
            // notifying the location manager.
            settingsUtil.clearProvider("current")
            settingsUtil.clearProvider("forecast")
        }

        // This runs on every refresh, with or without a reset. It sets "foreca-nowcasting" for
        // current and "foreca" for forecast before the items are rebuilt.
        WeatherManager.setRequestProvider("current", "foreca-nowcasting")
        WeatherManager.setRequestProvider("forecast", "foreca")

        updateFieldItems()
        updateCurrentItem()
        updateForecastItem()
        updateLocationItem()
    }

    private fun buildSummary(): String {
        val builder = StringBuilder()
        // A chosen station takes priority over the provider. With neither set, describeProvider
        // gives the localized "Default".
        val providerId = currentInfo.getProviderIdFor("current")
        val stationInfo = currentInfo.getStation()
        if (stationInfo != null) {
            builder.append(StationsInfoSummaryUtil.buildStationSummary(stationInfo))
        } else {
            builder.append(describeProvider(providerId))
        }
        return builder.toString()
    }

    private fun isForecaSource(providerId: String?): Boolean {
        return "foreca" == providerId || "foreca-nowcasting" == providerId
    }

    private fun describeProvider(providerId: String?): String {
        if (providerId == null) {
            return Localizer.get("Default")
        }
        // A provider with no display name yields an empty string rather than null.
        return WeatherManager.providerName(providerId) ?: ""
    }

    private fun isRainAvailable(): Boolean {
        val forecastSource = isForecaSource(WeatherManager.resolveProvider("forecast"))
        val forecastSettingsValue = settingsUtil.getProviderId("forecast")
        // Because && binds tighter than ||, rain is available when the location's forecast
        // override is a foreca id or when WeatherManager resolves forecast to one. For example,
        // override "foreca" with resolved "other" gives true.
        val forecastFine =
            forecastSettingsValue != null && isForecaSource(forecastSettingsValue) || forecastSource
        return forecastFine
    }

    private fun isOnForeca(): Boolean {
        // Both stored providers must be foreca ids. After that, each location override passes when
        // it is null or a foreca id. For example, a current override "foreca-nowcasting" with a
        // null forecast override gives true, while a current override "other" gives false.
        val farcasArePreset =
            isForecaProvider(WeatherManager.getStoredProviderId("forecast"))
                    && isForecaProvider(WeatherManager.getStoredProviderId("current"))
        val currentProviderId = settingsUtil.getProviderId("current")
        val forecastProviderId = settingsUtil.getProviderId("forecast")
        val foreca = if (currentProviderId != null && !isForecaProvider(currentProviderId)) {
            false
        } else forecastProviderId == null || isForecaProvider(forecastProviderId)

        return farcasArePreset && foreca
    }

    private fun updateCurrentItem() {
        val itemProperty = currentItem
        // The ids match onPropertyClick: the current item is 0, the forecast item is 1 and the
        // location item is 5.
        val item = SettingsItem(true, 0, Localizer.get("Current weather"))
        val providerId = WeatherManager.getStoredProviderId("current")
        val stationInfo = currentInfo.getStation()
        if (stationInfo != null) {
            item.summary = StationsInfoSummaryUtil.buildStationSummary(stationInfo)
        } else {
            // A stored id without a display name gives an empty summary, while no stored id gives
            // "Default".
            val name: String? =
                if (providerId != null) (WeatherManager.providerName(providerId) ?: "")
                else Localizer.get("Default")
            item.summary = name
        }

        itemProperty.set(item)
    }

    private fun updateForecastItem() {
        val providerId = WeatherManager.getStoredProviderId("forecast")
        var name = Localizer.get("Default")
        if (providerId != null) {
            // Unlike the current item, a provider with no display name falls back to "Default"
            // here.
            name = WeatherManager.providerName(providerId) ?: Localizer.get("Default")
        }

        val item =
            SettingsItem(true, 1, Localizer.get("Weather forecast"))
        item.summary = name
        forecastItem.set(item)
    }

    private fun updateLocationItem() {
        val itemProperty = locationItem
        val item = SettingsItem(true, 5, settingsUtil.currentInfo?.getName())
        val builder = StringBuilder()
        val currentProviderValue = currentInfo.getProviderIdFor("current")
        val forecastProviderValue = currentInfo.getProviderIdFor("forecast")
        // Only when the location has no current override, no forecast override and no station is
        // the summary just "Default". Otherwise it reads "<current summary> / <forecast
        // provider>", e.g. a station summary followed by "Default" when only a station is set.
        if (currentProviderValue == null && forecastProviderValue == null && currentInfo.getStation() == null) {
            builder.append(Localizer.get("Default"))
        } else {
            builder.append(buildSummary())
            builder.append(" / ")
            builder.append(describeProvider(forecastProviderValue))
        }
        item.summary = builder.toString()
        itemProperty.set(item)
    }

    private fun updateFixWeatherItem() {
        val locationManager = YoModel.locationManager
        val item = ProgressState(true)
        item.text = Localizer.get("Fix Weather")
        // The button is enabled only while "#home" is the selected location.
        item.enabled = "#home" == locationManager.selectedId
        fixWeatherItem.set(item)
    }

    private fun updateFieldItems() {
        val foreca = isOnForeca()

        val waterTemp = ItemState(true)
        waterTemp.id = 2
        waterTemp.title = Localizer.get("Water temperature")
        // Each field item is checked when its data comes from foreca and is enabled only while
        // unchecked. Water temperature and UV index follow isOnForeca, and rain follows
        // isRainAvailable.
        waterTemp.setChecked(foreca)
        waterTemp.enabled = !waterTemp.isChecked()
        this.waterTemperatureItem.set(waterTemp)

        val uvItem = ItemState(true)
        uvItem.id = 3
        uvItem.title = Localizer.get("UV index")
        uvItem.setChecked(foreca)
        uvItem.enabled = !uvItem.isChecked()
        uvIndexItem.set(uvItem)

        val rainItem = ItemState(true)
        rainItem.id = 4
        rainItem.title = Localizer.get("Rain chance")
        rainItem.setChecked(isRainAvailable())
        rainItem.enabled = !rainItem.isChecked()
        rainChanceItem.set(rainItem)
    }

    fun onActivityResult(requestCode: Int): Boolean {
        logInfo(TAG, "handleActivityResult: $requestCode")
        // Codes 1 and 2 commit the pending edits through applyChanges, and code 3 only refreshes.
        // Any other code returns false without touching the items.
        when (requestCode) {
            1,
            2 -> settingsUtil.applyChanges()

            // only the items below are refreshed
            3 -> Unit

            else -> return false
        }
        updateCurrentItem()
        updateForecastItem()
        updateFieldItems()
        updateLocationItem()
        return true
    }

    /**
     * This tests the same two ids as isForecaSource; null gives false.
     */
    fun isForecaProvider(providerId: String?): Boolean =
        "foreca" == providerId || "foreca-nowcasting" == providerId

    fun showParameterWarning(
        visible: Boolean,
        state: ItemState,
    ) {
        // Nothing happens when visible is false. Otherwise the warning and the question are joined
        // by a blank line into one message, which is dropped if messageCallback is unset.
        if (visible) {
            val message: String = Localizer.format(
                "Parameter \"{0}\" is provided by \"{1}\" weather service only.",
                state.title.toString(),
                WeatherManager.providerName("foreca")
            )
            val question: String =
                Localizer.format("Receive weather from \"{0}\"?", WeatherManager.providerName("foreca"))
            val dialogState = ButtonState()
            dialogState.message = message + "\n\n" + question
            messageCallback?.invoke(dialogState)
        }
    }

    fun reloadAll() {
        refresh(true)
    }

    fun onFieldsChanged() {
        updateFieldItems()
    }

    fun onPropertyClick(propertyIndex: Int) {
        logInfo(TAG, "onPropertyClick: $propertyIndex")
        // Item ids map to the request codes that onActivityResult later handles. Any other index
        // still dispatches a MapRequest carrying -1.
        val actionId = when (propertyIndex) {
            0 -> 1
            1 -> 2
            5 -> 3
            else -> -1
        }
        actions.dispatch(MapRequest(actionId))
    }

    fun onViewCreated() {
        logInfo(TAG, "onViewCreated")
        settingsUtil.selectCurrentLocation()
        updateCurrentItem()
        updateForecastItem()
        updateFixWeatherItem()
        updateFieldItems()
        updateLocationItem()
    }

    override fun onDispose() {
        waterTemperatureItem.dispose()
        uvIndexItem.dispose()
        rainChanceItem.dispose()
        currentItem.dispose()
        forecastItem.dispose()
        fixWeatherItem.dispose()
        actions.removeAll()
        // Once the callbacks are cleared, later dialog requests are dropped.
        messageCallback = null
        confirmCallback = null
        locationItem.dispose()
    }

    fun onViewDestroyed() {
        logInfo(TAG, "onViewDestroyed")
    }

    fun onProviderChanged() {
        updateFieldItems()
    }

    fun checkProviderChange() {
        val currentProvider = settingsUtil.getProviderId("current")
        val forecastProvider = settingsUtil.getProviderId("forecast")
        // Confirmation is requested when either location override is a non-foreca id, e.g.
        // forecast "other" with current null. Otherwise the screen refreshes without a reset,
        // which moves WeatherManager to the foreca providers.
        if (forecastProvider != null && !isForecaProvider(forecastProvider) || currentProvider != null && !isForecaProvider(
                currentProvider
            )
        ) {
            val state = ButtonState()
            val name = WeatherManager.providerName("foreca")
            state.message = Localizer.format(
                "Do you want to use \"{0}\" for \"{1}\"?",
                name,
                settingsUtil.currentInfo?.getName()
            )
            confirmCallback?.invoke(state)
        } else {
            refresh(false)
        }
    }

    companion object {
        private val TAG = "WeatherSettingsViewModel"
    }
}
