/*
 * Drives the current-weather settings screen: it keeps a list of provider items and a list of
 * weather station items, lets the user pick one of them, and saves that choice through
 * WeatherSettingsUtil and WeatherManager. setArguments must run first, because it picks either the
 * current location or a fixed location id and then builds both lateinit list controllers that most
 * other members read. The host view registers callbacks with the setOn... methods, and the model
 * calls them to redraw rows, show dialogs, open the map or close the screen. On back press or on a
 * dialog answer, applyChanges decides whether to save now, ask a follow-up question, or let the
 * host leave without saving.
 */
package app.stations

import app.data.Bundle2 as Bundle
import i18n.Localizer
import app.location.WeatherStation
import report.ErrorReporter
import rs.core.event.BooleanProperty
import rs.core.p
import rs.lib.mp.ui.Actor
import app.store.CoreModel
import time.TimeUtils
import ui.ActivityResult
import ui.ButtonState
import loading.LoadState
import app.map.MapRequest
import app.util.AdsState
import app.weather3.WeatherManager
import yo.lib.mp.model.YoModel

class WeatherSettingsViewModel2 : Actor() {

    private var providerItemListener: ((ProviderItem) -> Unit)? = null

    /**
     * Called with any provider or station item whose selection or content changed, so the host can
     * redraw that row.
     */
    private var onProviderChanged: ((SelectableItem) -> Unit)? = null

    private var onStationAddRequested: ((ButtonState) -> Unit)? = null
    private var onDialogRequested: ((String) -> Unit)? = null
    private var onLinkRequested: ((String) -> Unit)? = null
    private var onStationSelectedListener: ((MapRequest) -> Unit)? = null
    private var onStationCreated: ((StationItem) -> Unit)? = null
    private var onLicenseRequested: (() -> Unit)? = null
    private var onStationLicenseRequested: ((ButtonState) -> Unit)? = null

    private var onFinish: (() -> Unit)? = null

    /**
     * Kept from setArguments and read only by isStationSettingsAllowed.
     */
    private var arguments: Bundle? = null
    /**
     * Set when the user picks a provider and cleared when a station is selected; applyChanges
     * saves a provider choice only while this is true.
     */
    private var providerChanged = false
    /**
     * Set when the forecast recommendation is accepted outside fixed-location mode, so that
     * saveCurrentWeather(true) also clears the stored forecast provider.
     */
    private var forecastRequested = false
    /**
     * Once set, shouldShowForecaRecommendation returns false, so the recommendation is not offered
     * again while this model lives.
     */
    private var forecaDeclined = false
    /**
     * True when setArguments received a location id; provider choices are then saved through
     * weatherSettings for that location instead of through WeatherManager.setRequestProvider.
     */
    private var fixedLocation = false
    private lateinit var providerListController: CurrentWeatherProviderListController
    private lateinit var stationListController: StationListController
    /**
     * Holds the screen title built in setArguments and is exposed as separateState.
     */
    private val onBackPressedFlag = BooleanProperty("")
    private val providerNameText = Localizer.localize("Weather service")

    val stationMapItem = HeaderItem(providerNameText, "p")
    val providerItems = mutableListOf<ProviderItem>()
    val stationItems: List<StationItem>
        get() {
            return stationListController.stations
        }

    val stationListModel: LoadState
        get() {
            return stationListController.state
        }
    
    /**
     * Built on first access, so stationsTitle, which needs weatherSettings.currentInfo, is read
     * only after setArguments has chosen the location; the header title is then replaced by the
     * localized map label.
     */
    val stationMapController by lazy {
        val item = HeaderItem(stationsTitle, "s")
        item.isExpanded = CoreModel.isNotAmazonRestricted()
        item.title = Localizer.localize("Map")
        item
    }

    val addStationItem: SelectableItem by lazy {
        SelectableItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, title = Localizer.localize("Add your weather station"))
    }

    val separateState: BooleanProperty<String>
        get() {
            return onBackPressedFlag
        }

    private val weatherSettings = WeatherSettingsUtil()

    val selectedProviderId: String
        get() {
            return providerListController.getSelectedProviderId()
        }

    /**
     * Throws if currentInfo is null; for a location named X the result is "X - " followed by the
     * localized "Weather stations".
     */
    val stationsTitle: String
        get() {
            return checkNotNull(weatherSettings.currentInfo).getName() + " - " + Localizer.localize("Weather stations")
        }

    /**
     * The "default" id is first resolved to the provider WeatherManager uses for "current"; a
     * provider with no name gives an empty string.
     */
    private val providerDisplayName: String
        get() {
            var providerId = selectedProviderId
            if (providerId == "default") {
                providerId = WeatherManager.resolveProvider("current")
            }
            return WeatherManager.providerName(providerId) ?: ""
        }

    /**
     * The starting provider id is the globally stored one, or in fixed-location mode the one this
     * location has for current weather; a null id becomes "default". If the location already uses
     * a station, an empty id is passed to the controller instead.
     */
    private fun initProviders() {
        val forecastLocation = checkNotNull(weatherSettings.forecastInfo)
        val currentLocation = checkNotNull(weatherSettings.currentInfo)
        var defaultProviderId = WeatherManager.getStoredProviderId("current")
        if (fixedLocation) {
            defaultProviderId = currentLocation.getProviderIdFor("current")
        }
        val providerId = defaultProviderId ?: "default"
        val currentProviderId = if (currentLocation.getStation() != null) { "" } else { providerId }
        providerListController = CurrentWeatherProviderListController(forecastLocation, currentProviderId)
        // Every item update from the controller goes to both listeners, cast to ProviderItem.
        providerListController.itemsSignal.add {
            onProviderChanged?.invoke(it as ProviderItem)
            providerItemListener?.invoke(it as ProviderItem)
        }
        providerItems.clear()
        providerItems.addAll(providerListController.getItems())
        // Loading starts only after the signal is hooked, so updates raised while loading reach
        // the listeners.
        providerListController.loadWeatherAsync()
    }

    /**
     * Stations are loaded here only when the arguments allow it; onStationSettingsClick checks the
     * same flag before loading later.
     */
    private fun initStations() {
        val bundle = buildStationArgs()
        stationListController = StationListController(bundle)
        stationListController.onClickListener = { item ->
            onProviderChanged?.invoke(item)
        }
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    private fun hasSelectedStation(): Boolean {
        return stationItems.firstOrNull { it.isSelected } != null
    }

    /**
     * True only when the selected provider is one of the two ids compared here and the forecast
     * provider, stored for the location in fixed mode or globally otherwise, is not the first of
     * them. Example: with the second id selected and some other forecast provider stored, it
     * returns true.
     */
    private fun shouldShowForecaRecommendation(): Boolean {
        if (forecaDeclined) return false
        val providerId = selectedProviderId
        if (fixedLocation) {
            return ("foreca" == providerId || "foreca-nowcasting" == providerId) && "foreca" != weatherSettings.getProviderId("forecast")
        }
        return ("foreca" == providerId || "foreca-nowcasting" == providerId) && "foreca" != WeatherManager.getStoredProviderId("forecast")
    }

    /**
     * Fixed mode stores the forecast provider for the location, saves the current choice and
     * closes; otherwise it requests the forecast provider globally and closes only if
     * applyProviderWithoutStation did not open another dialog.
     */
    private fun onForecaAccepted() {
        if (fixedLocation) {
            weatherSettings.onForecastProviderSelected("foreca", true)
            saveStationChoice()
            onFinish?.invoke()
        } else {
            forecastRequested = true
            WeatherManager.setRequestProvider("forecast", "foreca")
            if (applyProviderWithoutStation()) {
                onFinish?.invoke()
            }
        }
    }

    /**
     * Only sets the flag: nothing is saved and the screen stays open.
     */
    private fun onForecaDeclined() {
        forecaDeclined = true
    }

    /**
     * Cancelling drops only the forecast suggestion; the current-weather choice is still saved as
     * in applyChanges.
     */
    private fun onForecaCancelled() {
        if (fixedLocation) {
            saveStationChoice()
            onFinish?.invoke()
            return
        }
        if (applyProviderWithoutStation()) {
            onFinish?.invoke()
        }
    }

    /**
     * Clears the provider and station selections first so at most one row ends up selected. The
     * station is matched by itemId in the current list, so the passed item may be another
     * instance, such as one found from the map result; providerChanged is reset so applyChanges
     * does not save a provider afterwards.
     */
    private fun selectStation(item: StationItem) {
        providerChanged = false
        unselectProvider()
        unselectStation()
        val pickedItem = stationItems.firstOrNull { it.itemId == item.itemId }
        if (pickedItem != null) {
            pickedItem.isSelected = true
            onProviderChanged?.invoke(pickedItem)
        }
        onStationSelected(item)
    }

    private fun unselectProvider() {
        val selectedProviderItem = providerItems.firstOrNull { it.isSelected }
        if (selectedProviderItem != null) {
            selectedProviderItem.isSelected = false
            onProviderChanged?.invoke(selectedProviderItem)
        }
    }

    private fun unselectStation() {
        val selectedItem = stationItems.firstOrNull { it.isSelected }
        if (selectedItem != null) {
            selectedItem.isSelected = false
            onProviderChanged?.invoke(selectedItem)
        }
    }

    /**
     * With clearStored, the stored current provider, and the forecast provider if the
     * recommendation was accepted, are cleared before the selected provider is requested globally.
     */
    private fun saveCurrentWeather(clearStored: Boolean) {
        if (clearStored) {
            weatherSettings.clearProvider("current")
            if (forecastRequested) {
                weatherSettings.clearProvider("forecast")
            }
        }
        WeatherManager.setRequestProvider("current", selectedProviderId)
    }

    /**
     * The three answers map to the accept, cancel and decline handlers; the host shows the prompt
     * through onStationAddRequested.
     */
    private fun askUseForecaRecommendation() {
        val message = Localizer.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.providerName("foreca"))
        val state = ButtonState()
        state.message = message
        state.onAccept = { onForecaAccepted() }
        state.onCancel = { onForecaCancelled() }
        state.onDecline = { onForecaDeclined() }
        onStationAddRequested?.invoke(state)
    }

    /**
     * Returns true only when weatherSettings holds no current provider and the selection was saved
     * directly; otherwise it asks the user and returns false.
     */
    private fun applyProviderWithoutStation(): Boolean {
        if (weatherSettings.getProviderId("current") != null) {
            askUseProviderForStation()
            return false
        }
        saveCurrentWeather(false)
        return true
    }

    private fun askUseProviderForStation() {
        val providerName = providerDisplayName
        val locationInfo = weatherSettings.currentInfo
        val message = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, locationInfo?.getName() ?: "")
        onDialogRequested?.invoke(message)
    }

    /**
     * Passes the coordinates and, when location info exists, its id and the result of
     * weatherSettings.isNearby for now to StationListController under these keys.
     */
    private fun buildStationArgs(): Bundle {
        val bundle = Bundle()
        val location = weatherSettings.getCoordinates()
        bundle.putDouble("extraLatitudeId", location.latitude)
        bundle.putDouble("extraLongitudeId", location.longitude)
        val locationInfo = weatherSettings.currentInfo
        if (locationInfo != null) {
            bundle.putString("extraCityResolvedId", locationInfo.id)
            val now = TimeUtils.now()
            val isNight = weatherSettings.isNearby(now, locationInfo)
            bundle.putBoolean("extraIsNight", isNight)
        }
        return bundle
    }

    /**
     * The second argument is true when no station is selected, that is when a provider rather than
     * a station is being saved.
     */
    private fun saveStationChoice() {
        val selectedStation = !hasSelectedStation()
        weatherSettings.onCurrentProviderSelected(selectedProviderId, selectedStation, true)
    }

    /**
     * Request code 11 matches the MapRequest built in onStationMapButtonClick; a returned station
     * id that is not in the current list is ignored.
     */
    fun onActivityResult(result: ActivityResult) {
        if (result.requestCode == 11) {
            val locationId = result.extras.getString("station_id")
            val pickedStationItem = stationItems.firstOrNull { it.itemId == locationId }
            if (pickedStationItem == null) {
                return
            }
            selectStation(pickedStationItem)
            onStationCreated?.invoke(pickedStationItem)
            return
        }
    }

    /**
     * True means a dialog was shown or the model finished itself; false lets the host go back
     * normally.
     */
    fun onBackPressed(): Boolean {
        p("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=$providerChanged, stationSelected=${hasSelectedStation()}")
        return applyChanges()
    }

    fun onLinkClick() {
        p("CurrentWeatherSettingsViewModel", "onLinkClick")
        onLinkRequested?.invoke("https://www.pwsweather.com")
    }

    /**
     * Clears stored providers before saving, whereas onCurrentWeatherCancelled saves without
     * clearing; both close the screen.
     */
    fun onCurrentWeatherSelected() {
        saveCurrentWeather(true)
        onFinish?.invoke()
    }

    fun onCurrentWeatherCancelled() {
        saveCurrentWeather(false)
        onFinish?.invoke()
    }

    /**
     * In fixed mode the location's station is cleared at once; the provider itself is saved later
     * by applyChanges.
     */
    fun onProviderSelected(item: ProviderItem) {
        p("CurrentWeatherSettingsViewModel", "onProviderSelected: $item")
        selectProviderById(item.itemId)
        providerChanged = true
        unselectStation()
        if (fixedLocation) {
            weatherSettings.onStationSelected(null, null, true)
        }
        checkSingleSelection()
    }

    fun onStationSettingsClick() {
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
            return
        }
    }

    /**
     * Items with isSupported need an unlimited license. PWS or MADIS stations first get a
     * confirmation, and selection happens only on accept.
     */
    fun onStationClick(item: StationItem) {
        if (item.isSupported && !YoModel.licenseManager.isUnlimited) {
            onLicenseRequested?.invoke()
            return
        }
        val station = item.station
        if (station != null && station.isPwsOrMadis() && station != null) {
            val state = ButtonState()
            state.message = buildStationConfirmMessage(station)
            state.onAccept = { selectStation(item) }
            onStationLicenseRequested?.invoke(state)
            return
        }
        selectStation(item)
    }

    fun onStationDeleteRequested(item: StationItem) {
        stationListController.requestWeather(item)
    }

    fun onStationMapButtonClick() {
        p("CurrentWeatherSettingsViewModel", "onStationMapButtonClick")
        val location = weatherSettings.getCoordinates()
        val currentLocationInfo = weatherSettings.currentInfo
        if (currentLocationInfo != null) {
            val info = StationsMapViewModel.createLocationArgs(location.latitude, location.longitude, currentLocationInfo.id)
            val mapRequest = MapRequest(11, info)
            onStationSelectedListener?.invoke(mapRequest)
        }
    }

    /**
     * Throws if a locked station reaches here past the license check in onStationClick; a station
     * is stored immediately, unlike a provider.
     */
    fun onStationSelected(item: StationItem) {
        p("CurrentWeatherSettingsViewModel", "onStationSelected: $item")
        if (item.isSupported && !YoModel.licenseManager.isUnlimited) {
            throw IllegalStateException("Locked station selected")
        }
        unselectProvider()
        // An empty itemId stores a null provider id alongside the station.
        val providerId = if ("" == item.itemId) null else item.providerId
        val station = item.station
        weatherSettings.onStationSelected(providerId, station, true)
        checkSingleSelection()
    }

    /**
     * Must be called before any member that reads the controllers. Without extra_location_id the
     * current location is used and the title is plain; with it, fixed mode is set and the title
     * becomes "Current weather - " plus the location name.
     */
    fun setArguments(args: Bundle?) {
        arguments = args
        val locationId = args?.getString("extra_location_id")
        if (locationId == null) {
            weatherSettings.selectCurrentLocation()
            onBackPressedFlag.set(Localizer.localize("Current weather"))
        } else {
            fixedLocation = true
            weatherSettings.setLocation(locationId)
            var name = checkNotNull(weatherSettings.currentInfo).getName()
            onBackPressedFlag.set(Localizer.localize("Current weather") + " - " + name)
        }
        initProviders()
        initStations()
    }

    fun setOnProviderChanged(listener: ((SelectableItem) -> Unit)?) {
        onProviderChanged = listener
    }

    fun setOnStationSelectedListener(listener: ((MapRequest) -> Unit)?) {
        onStationSelectedListener = listener
    }

    fun setOnStationCreated(listener: ((StationItem) -> Unit)?) {
        onStationCreated = listener
    }

    fun setOnStationAddRequested(listener: ((ButtonState) -> Unit)?) {
        onStationAddRequested = listener
    }

    fun setOnDialogRequested(listener: ((String) -> Unit)?) {
        onDialogRequested = listener
    }

    fun setOnStationLicenseRequested(listener: ((ButtonState) -> Unit)?) {
        onStationLicenseRequested = listener
    }

    fun setOnLinkRequested(listener: ((String) -> Unit)?) {
        onLinkRequested = listener
    }

    fun setOnLicenseRequested(listener: (() -> Unit)?) {
        onLicenseRequested = listener
    }

    fun selectProviderById(value: String) {
        providerListController.selectProvider(value)
    }

    fun setOnStationsUpdated(listener: (() -> Unit)?) {
        stationListController.onDataChanged = listener
    }

    /**
     * Fixed mode returns false when nothing changed, shows the recommendation for a provider
     * change when it applies, and otherwise saves and finishes. Example: with a station selected
     * it saves with a second argument of false, finishes and returns true. Outside fixed mode only
     * a provider change without a station is saved here, since a selected station is stored by
     * onStationSelected; after a direct save it returns false.
     */
    fun applyChanges(): Boolean {
        val stationSelected = hasSelectedStation()
        if (fixedLocation) {
            if (!stationSelected && !providerChanged) {
                return false
            }
            if (!stationSelected && shouldShowForecaRecommendation()) {
                askUseForecaRecommendation()
                return true
            }
            saveStationChoice()
            onFinish?.invoke()
            return true
        }
        p("applyChanges(), providerChanged=$providerChanged, stationSelected=$stationSelected, shouldShowForecaRecommendation=${shouldShowForecaRecommendation()}")
        if (providerChanged && !stationSelected) {
            if (shouldShowForecaRecommendation()) {
                askUseForecaRecommendation()
                return true
            }
            if (!applyProviderWithoutStation()) {
                return true
            }
        }
        return false
    }

    /**
     * Checked only while AdsState.bannerShown is set: counts selected rows in both lists and
     * throws after recording both list sizes if more than one is selected.
     */
    fun checkSingleSelection() {
        if (AdsState.bannerShown) {
            val size = providerItems.count { it.isSelected } + stationItems.count{ it.isSelected }
            if (size > 1) {
                ErrorReporter.put("providerItems.size", providerItems.size)
                ErrorReporter.put("stationItems.size", stationItems.size)
                throw IllegalStateException("too many items selected")
            }
        }
    }

    private fun isStationSettingsAllowed(): Boolean {
        // Defaults to true when there are no arguments or the key is absent.
        return arguments?.getBoolean("allow_station_settings", true) ?: true
    }

    /**
     * Sets every callback field to null, so the host's closures are no longer called from this
     * model.
     */
    override fun onDispose() {
        providerItems.clear()
        onBackPressedFlag.dispose()
        providerItemListener = null
        onProviderChanged = null
        onFinish = null
        onStationAddRequested = null
        onDialogRequested = null
        onLinkRequested = null
        onStationSelectedListener = null
        onStationCreated = null
        onLicenseRequested = null
        onStationLicenseRequested = null
        providerListController.notifyItemsChanged()
        stationListController.clearListeners()
    }

    fun setOnFinish(listener: (() -> Unit)?) {
        onFinish = listener
    }

    companion object {
        /**
         * Uses the name alone when lookupId equals it, else "lookupId name". Example: lookupId
         * "A1" and name "Park" give "A1 Park"; both "Park" give "Park". trimIndent leaves the
         * warning followed by an empty line, then the question.
         */
        fun buildStationConfirmMessage(stationInfo: WeatherStation): String {
            var stationName = stationInfo.lookupId + " " + stationInfo.name
            if (stationInfo.lookupId == stationInfo.name) {
                stationName = stationInfo.name ?: ""
            }
            return """
     ${Localizer.format("Private Weather Stations may not be reliable.")}


     """.trimIndent() + Localizer.format("Do you really want to receive the weather from \"{0}\"?", stationName)
        }

    }
}
