/*
 * Backs a location-properties screen. onViewCreated takes LocationParams, resolves the id and
 * fills observable properties such as title, toggle, home options, name, season, weather rows and
 * location field for a view to read, while one-shot requests like navigation, permission, toasts,
 * rename and season picker go out through EventDispatchers. User callbacks change location-manager
 * state (geolocation on or off, fixed home) or the stored LocationInfo, then rerun the same update
 * chain. onViewCreated must come first because params and the id are lateinit, and
 * resolveLocationId must precede anything reading resolvedLocationId. onBackPressed writes the
 * season and sends a PlaceEditState, and onDestroyView drops all listeners.
 */
package app.location.properties

import config.FeatureFlags
import debug.Assert
import runtime.AppRuntime
import i18n.Localizer.translate
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.WeatherStation
import app.data.Bundle2
import permissions.PermissionChecker as DefaultPermissionManager
import app.permission2.PermissionManager
import app.permission2.PermissionType
import app.permission2.ResultHandler
import app.season.SeasonMap
import ui.ButtonState
import app.map.MapRequest
import app.ui.event.PermissionRequest
import app.model.ToastMessage
import app.ui.location.PlaceEditState
import app.util.AdsState
import app.weather3.WeatherManager
import rs.core.p
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.lib.mp.ui.Actor
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

class LocationPropertiesViewModel(
) : Actor() {
    /**
     * Fired only by done(), carrying whether home changed, the location id and whether the name
     * was changed.
     */
    val finishEvent = EventDispatcher<PlaceEditState>()
    /**
     * A var, so it can be replaced before the first permission check; the default wraps the
     * runtime context.
     */
    var permissionManager: PermissionManager = DefaultPermissionManager(AppRuntime.instance.context)

    val title = BooleanProperty("")
    val homeOptions = BooleanProperty(HomeOptions())
    val locationName = BooleanProperty("")

    val seasonState = BooleanProperty(SeasonState())
    val toggleState = BooleanProperty(LocationToggleState())
    val navigateEvent = EventDispatcher<MapRequest>()
    val permissionRequest = EventDispatcher<PermissionRequest>()
    val messageEvent = EventDispatcher<ToastMessage>()
    val useCurrentLocationEvent = EventDispatcher<ButtonState>()
    val renameEvent = EventDispatcher<String>()
    val seasonEvent = EventDispatcher<Int>()
    val summaryEvent = EventDispatcher<String>()
    val weatherItems = BooleanProperty(emptyList<WeatherItem>())
    /**
     * Holds one LocationField that updateLocationField mutates in place and never replaces.
     */
    val locationField = BooleanProperty(LocationField())

    /**
     * params and _locationId are assigned only in onViewCreated; reading locationId or calling
     * isCurrentLocation before that throws because both are lateinit.
     */
    private lateinit var params: LocationParams
    private lateinit var _locationId: String
    val locationId: String
        get() = _locationId
    /**
     * The id actually shown: locationManager.resolveId(locationId), replaced by the GPS location
     * id for the current-location home; getLocation throws until resolveLocationId has set it.
     */
    lateinit var resolvedLocationId: String
        private set

    /**
     * Starts as params.home and can later become true only through onMakeHomeClick.
     */
    private var home = false
    /**
     * Set by the geolocation toggles and by make-home; done() reports it as homeChanged only when
     * home is also true.
     */
    private var modified: Boolean = false
    private var nameChanged: Boolean = false
    /**
     * -1 means no season; otherwise an index into SeasonMap.seasonIds.
     */
    private var selectedSeasonIndex = -1
    /**
     * Read from YoModel on every access, not cached.
     */
    private val locationManager: LocationManager2
        get() {
            return YoModel.locationManager
        }

    /**
     * Non-null while a manifest load runs, so a second load for the same screen is not started.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    override fun onDispose() {
    }


    /**
     * Refreshes the name first, then fetches the remote manifest only when no name was found and
     * no load is pending; the finished load calls updateLocationName again.
     */
    private fun resolveLandscape() {
        updateLocationName()
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (this.locationName.value.isEmpty() && LandscapeInfo.isRemote(landscapeId) && manifestLoadTask == null) {
            loadLandscapeManifest( landscapeId)
        }
    }

    /**
     * Makes the last GPS location, if any, the fixed home and the screen's id, otherwise keeps the
     * existing fixed home id, and throws if neither exists. It then reruns the onViewCreated
     * update chain except home options and the location field.
     */
    private fun onGeoLocationDisabled() {
        p("LocationPropertiesViewModel", "onGeoLocationDisable")
        var previousId = locationManager.fixedHomeId
        val lastGeoLocationId = locationManager.getGpsLocationId()
        if (lastGeoLocationId != null) {
            locationManager.changeFixedHomeId(lastGeoLocationId)
            previousId = lastGeoLocationId
        }
        // Runs before resolveLocationId and the updates below, which read the geolocation state
        // through isCurrentLocation.
        locationManager.setGeoLocationOn(false)
        _locationId = previousId ?: throw IllegalStateException("Required value was null.")
        resolveLocationId()
        updateTitle()
        updateToggleState()
        resolveLandscape()
        updateSeasonIndex()
        updateSeasonState()
        updateWeatherItems()
        modified = true
    }

    /**
     * Without the feature, unchecks the toggle and navigates instead. Without permission,
     * dispatches a request whose callback calls this method again on grant, so that second pass
     * reaches the branch that switches geolocation on.
     */
    private fun enableGeoLocation() {
        p("LocationPropertiesViewModel", "onGeoLocationEnable")
        if (!FeatureFlags.isGeoLocationAvailable()) {
            toggleState.value = toggleState.value.apply { this.checked = false }
            navigateEvent.dispatch(MapRequest(11))
            return
        }

        val permissionState = permissionManager.isBlocked(PermissionType.LOCATION)
        val hasPermission = permissionState || permissionManager.isGranted(PermissionType.LOCATION)
        if (!hasPermission) {
            val r = PermissionRequest(PermissionType.LOCATION)
            r.callback = object : ResultHandler() { override fun handleResult(grantResults: IntArray) {
                // An empty result array is treated like a failed check: the toggle is unchecked
                // and nothing else changes.
                if (grantResults.size != 0 && permissionManager.resultCheck.checkResults(grantResults)) {
                    enableGeoLocation()
                } else {
                    toggleState.value = toggleState.value.apply { this.checked = false }
                }
            } }
            permissionRequest.dispatch(r)
        } else {
            // Geolocation is switched on before the update chain so the chain sees the new state;
            // the toast then names the location that resolveLocationId picked.
            locationManager.setGeoLocationOn(true)
            modified = true
            resolveLocationId()
            updateTitle()
            updateToggleState()
            resolveLandscape()
            updateSeasonIndex()
            updateSeasonState()
            updateWeatherItems()
            val message = "${translate("Current Location")}: ${getLocation().displayName}"
            messageEvent.dispatch(ToastMessage(message, false))
        }
    }

    /**
     * Hidden unless home. Checked needs all three: the screen is the current-location home,
     * Assert.isLocationEnabled returns true, and the feature is available; e.g. home with
     * geolocation active but the feature off gives a visible, unchecked toggle.
     */
    private fun updateToggleState() {
        if (!home) {
            toggleState.value = LocationToggleState.createHidden()
            return
        }
        val state = LocationToggleState()
        state.visible = true
        val isGeoLocationEnabled = Assert.isLocationEnabled(AppRuntime.instance.context)
        state.checked = isCurrentLocation() && isGeoLocationEnabled && FeatureFlags.isGeoLocationAvailable()
        state.label = getLocation().displayName.orEmpty()
        toggleState.value = state
    }

    /**
     * The name comes from the landscape manifest and is translated; it stays empty when the
     * landscape is unknown or its manifest is not loaded, which resolveLandscape uses to start a
     * load.
     */
    private fun updateLocationName() {
        val landscapeManager = YoModel.landscapeManager
        var name: String? = ""
        val landscapeId = landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        if (landscapeInfo != null && landscapeInfo.hasManifest) {
            name = landscapeInfo.manifest.name ?: ""
            name = translate(name)
        }
        locationName.value = name
    }

    /**
     * The id is passed only when AdsState.debugEnabled; otherwise null leaves the field unset. The
     * same LocationField object is changed in place, then invalidate is called on the property.
     */
    private fun updateLocationField() {
        val id = (if (AdsState.debugEnabled) this.resolvedLocationId else null)
        locationField.value.setLocationId(id)
        locationField.invalidate()
    }

    /**
     * The make-home option is offered only for a location that is not home; the options block
     * itself is always visible.
     */
    private fun updateHomeOptions() {
        val options = HomeOptions()
        options.makeHomeVisible = !home
        options.visible = true
        homeOptions.value = options
    }

    /**
     * Throws if the manager cannot resolve the id. For the current-location home the GPS location
     * id replaces the result when one is known, else the resolved id stays.
     */
    private fun resolveLocationId() {
        this.resolvedLocationId = locationManager.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        if (this.isCurrentLocation()) {
            val locationId = locationManager.getGpsLocationId()
            if (locationId != null) {
                this.resolvedLocationId = locationId
            }
        }
    }

    /**
     * seasonal mirrors AdsState.debugEnabled. With index -1, seasonId is null, the label falls
     * back to the "winter" name and selected is false; with index 2, SeasonMap.seasonIds[2] gives
     * the label and selected is true.
     */
    private fun updateSeasonState() {
        val state = SeasonState()
        state.seasonal = AdsState.debugEnabled
        val seasonId = if (this.selectedSeasonIndex < 0) null else SeasonMap.seasonIds[this.selectedSeasonIndex]
        val seasonName = SeasonMap.seasonNames[seasonId ?: "winter"]
        state.label = translate(seasonName ?: "")
        state.selected = seasonId != null
        seasonState.value = state
    }

    /**
     * The current location keeps its season on the GPS locator, other places on their location
     * info; an id missing from SeasonMap.seasonIds gives -1 through indexOf, the same as none.
     */
    private fun updateSeasonIndex() {
        val seasonId = if (this.isCurrentLocation()) locationManager.gpsLocator.seasonId else this.getLocationInfo().getSeasonId()
        this.selectedSeasonIndex = if (seasonId == null) -1 else SeasonMap.seasonIds.indexOf(seasonId)
    }

    /**
     * Priority: current location first, then home, then the location's own name.
     */
    private fun updateTitle() {
        val title =
            if (this.isCurrentLocation()) translate("Current Location")
            else if (home) translate("Home")
            else this.getLocation().getName()
        this.title.value = title
    }

    /**
     * The current-location screen gets no rows, so hasWeatherItems is false. Otherwise two rows:
     * "current", whose provider-name summary is replaced by the station summary when a station
     * exists, and "forecast"; these ids must match the ones onWeatherItemClick accepts.
     */
    private fun updateWeatherItems() {
        if (this.isCurrentLocation()) {
            weatherItems.value = emptyList()
        } else {
            val items = ArrayList<WeatherItem>()
            var summary = WeatherManager.providerName(WeatherManager.resolveLocationProvider(this.locationId, "current")) ?: ""
            if (this.getStationInfo() != null) {
                summary = StationsInfoSummaryUtil.buildStationSummary(checkNotNull(this.getStationInfo()))
            }
            items.add(
                WeatherItem(
                    "current",
                    translate("Current weather"),
                    summary,
                    this.getStationInfo()
                )
            )
            val fSummary = WeatherManager.providerName(WeatherManager.resolveLocationProvider(this.locationId, "forecast"))
            items.add(
                WeatherItem(
                    "forecast",
                    translate("Weather forecast"),
                    fSummary ?: "",
                )
            )
            weatherItems.value = items
        }
        weatherItems.invalidate()
    }

    /**
     * Stores a season only if the season row is selected and an index is set, otherwise clears it,
     * then notifies the manager and sends the result. E.g. after onSeasonEnabledChanged(false) the
     * index is -1, so null is written.
     */
    private fun done() {
        val seasonId = if (seasonState.value.selected && this.selectedSeasonIndex >= 0) SeasonMap.seasonIds[this.selectedSeasonIndex] else null
        // Written to the GPS locator for the current location, matching where updateSeasonIndex
        // reads it.
        if (this.isCurrentLocation()) {
            val locator = locationManager.gpsLocator
            locator.seasonId = seasonId
            locator.flushChanges()
        } else {
            val l = this.getLocationInfo()
            l.setSeasonId(seasonId)
            l.apply()
        }
        val m = locationManager
        m.notifyChanged()
        m.dispatch()
        val state = PlaceEditState()
        state.homeChanged = this.modified and home
        state.id = this.locationId
        state.renamed = this.nameChanged
        finishEvent.dispatch(state)
    }

    /**
     * Uses the screen's locationId, not resolvedLocationId, and returns null when no city id
     * resolves.
     */
    private fun getStationInfo(): WeatherStation? {
        val id = locationManager.resolveCityId(this.locationId) ?: return null
        return LocationRepository.requireById(id).getStation()
    }

    /**
     * Requires resolveLocationId to have run.
     */
    fun getLocation(): LocationInfo {
        return LocationRepository.requireById(resolvedLocationId)
    }

    /**
     * Resolves the city behind the shown location and throws if there is none; every call resolves
     * again, so repeated calls repeat the lookup.
     */
    private fun getLocationInfo(): LocationInfo {
        val id = locationManager.resolveCityId(this.getLocation().id) ?: throw IllegalStateException("Required value was null.")
        return LocationRepository.requireById(id)
    }

    /**
     * Reads params.home, fixed in onViewCreated, so onMakeHomeClick never makes this true.
     */
    private fun isCurrentLocation(): Boolean {
        return this.params.home && locationManager.isGeoActive()
    }

    /**
     * Public and guarded by itself: a task starts only for a remote landscape when none is
     * running. On finish the listener removes all listeners and clears the slot so a later call
     * can retry; only a successful load refreshes the name.
     */
    fun loadLandscapeManifest(landscapeId: String) {
        p("LocationPropertiesViewModel", "loadLandscapeManifest: $landscapeId")
        if (LandscapeInfo.isRemote(landscapeId) && manifestLoadTask == null) {
            val t: LandscapeManifestLoadTask = LandscapeManifestLoadTask(landscapeId)
            t.onFinishSignal.add { event ->
                t.onFinishSignal.removeAll()
                manifestLoadTask = null
                if (!t.isSuccess()) return@add
                updateLocationName()
            }
            this.manifestLoadTask = t
            t.start()
        }
    }

    fun onBackPressed() {
        p("LocationPropertiesViewModel", "onBackPressed")
        done()
    }

    /**
     * Removes the listeners from each of the fifteen observable fields declared above; the view
     * model's own state is kept.
     */
    fun onDestroyView() {
        p("LocationPropertiesViewModel", "onDestroyView")
        title.removeAll()
        toggleState.removeAll()
        permissionRequest.removeAll()
        navigateEvent.removeAll()
        messageEvent.removeAll()
        useCurrentLocationEvent.removeAll()
        finishEvent.removeAll()
        homeOptions.removeAll()
        renameEvent.removeAll()
        locationName.removeAll()
        seasonState.removeAll()
        seasonEvent.removeAll()
        summaryEvent.removeAll()
        locationField.removeAll()
        weatherItems.removeAll()

    }

    fun onLandscapeClick() {
        p("LocationPropertiesViewModel", "onLandscapeClick")
        navigateEvent.dispatch(MapRequest(12))
    }

    /**
     * Writes the chosen landscape to the city's location info, then refreshes the name and, if
     * needed, the manifest load.
     */
    fun onLandscapeSelected(landscapeId: String) {
        val locationInfo = getLocationInfo()
        locationInfo.setLandscapeId(landscapeId)
        locationInfo.apply()
        resolveLandscape()
    }

    /**
     * Turns geolocation off and fixes this location as home; only the title, toggle and home
     * options are refreshed, not landscape, season or weather.
     */
    fun onMakeHomeClick() {
        p("LocationPropertiesViewModel", "onMakeHomeClick")
        locationManager.setGeoLocationOn(false)
        locationManager.changeFixedHomeId(locationId)
        modified = true
        home = true
        resolveLocationId()
        updateTitle()
        updateToggleState()
        updateHomeOptions()
    }

    /**
     * Unchecking clears the season at once. Checking only sends the current label to the view and
     * leaves the index unchanged until onSeasonSelected.
     */
    fun onSeasonEnabledChanged(isChecked: Boolean) {
        if (!isChecked) {
            this.selectedSeasonIndex = -1
            updateSeasonState()
            return
        }
        val label =
            if (this.isCurrentLocation()) translate("Current Location") else getLocation().getName().orEmpty()
        summaryEvent.dispatch(label)
    }

    /**
     * Sends -1 when no season is set, unlike onSeasonEditClick.
     */
    fun onSeasonClick() {
        seasonEvent.dispatch(selectedSeasonIndex)
    }

    fun onRenameClick() {
        p("LocationPropertiesViewModel", "onRenameClick")
        renameEvent.dispatch(getLocationInfo().getName().orEmpty())
    }

    /**
     * nameChanged only goes from false to true; it stays true even if a later rename restores the
     * old name.
     */
    fun onNameChanged(value: String) {
        if (getLocationInfo().getName() != value) {
            nameChanged = true
        }
        getLocationInfo().setName(value)
        getLocationInfo().apply()
        updateTitle()
        updateToggleState()
    }

    fun onSeasonPickerClick() {
        seasonEvent.dispatch(selectedSeasonIndex)
    }

    fun onSeasonEditClick() {
        seasonState.value = seasonState.value.apply { selected = true }
        // Opens the picker at index 0 when nothing is selected yet.
        seasonEvent.dispatch(if (this.selectedSeasonIndex < 0) 0 else this.selectedSeasonIndex)
    }

    /**
     * value must be -1 or a valid index, since updateSeasonState indexes SeasonMap.seasonIds with
     * any value that is not negative.
     */
    fun onSeasonSelected(value: Int) {
        p("LocationPropertiesViewModel", "onSeasonSelected: $value")
        selectedSeasonIndex = value
        updateSeasonState()
    }

    /**
     * The blocked check applies only when switching on. The feature check applies both ways, so
     * with the feature unavailable even switching off only navigates and unchecks.
     */
    fun onUseCurrentLocation(checked: Boolean) {
        p("LocationPropertiesViewModel", "onUseCurrentLocation: $checked")
        if (checked && permissionManager.isBlocked(PermissionType.LOCATION)) {
            toggleState.value = toggleState.value.apply { this.checked = false }
            useCurrentLocationEvent.dispatch(ButtonState(true))
            return
        }
        if (!FeatureFlags.isGeoLocationAvailable()) {
            navigateEvent.dispatch(MapRequest(11))
            toggleState.value = toggleState.value.apply { this.checked = false }
            return
        }
        if (checked) {
            enableGeoLocation()
        } else {
            onGeoLocationDisabled()
        }
    }

    /**
     * Must run before every other call because it sets the lateinit params and id.
     * resolveLocationId comes first because the updates after it read resolvedLocationId.
     */
    fun onViewCreated(params: LocationParams) {
        this.params = params
        home = params.home
        _locationId = params.locationId

        p("LocationPropertiesViewModel", "onViewCreated: locationId=$locationId")
        resolveLocationId()
        updateTitle()
        updateToggleState()
        updateHomeOptions()

        resolveLandscape()
        updateSeasonIndex()
        updateSeasonState()
        updateWeatherItems()
        updateLocationField()
    }

    /**
     * i indexes the current weatherItems list; an index out of range or an id other than "current"
     * or "forecast" throws.
     */
    fun onWeatherItemClick(i: Int) {
        val items = weatherItems.value
        val id = items[i].id
        val mapAction = when (id) {
            "current" -> 13
            "forecast" -> 14
            else -> throw IllegalArgumentException("Unknown id - $id")
        }
        val args = Bundle2()
        args.putString("extra_location_id", locationId)
        navigateEvent.dispatch(MapRequest(mapAction, args))
    }

    fun onActivityResult(requestCode: Int) {
        // 13 and 14 are the weather screens opened from onWeatherItemClick
        when (requestCode) {
            13,
            14 -> {
                updateWeatherItems()
            }
        }
    }

    /**
     * False for the current-location screen, where updateWeatherItems leaves the list empty.
     */
    fun hasWeatherItems(): Boolean {
        return weatherItems.value.isNotEmpty()
    }

    companion object

}
