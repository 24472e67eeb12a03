/*
 * Edits the weather provider and station overrides of one location and commits them. setLocation,
 * or selectCurrentLocation with the manager's selected id, must run first. It fills currentInfo
 * from the city id lookup when that lookup succeeds, and forecastInfo from the required id lookup.
 * Methods that read currentInfo skip their edits or fall back while it is null. Each setter works
 * per request kind, "current" or "forecast"; committing applies the info, and some paths also
 * notify and dispatch through the location manager.
 */
package app.stations

import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.WeatherStation
import app.map.GeoPoint
import app.weather3.WeatherManager
import app.astro.SunCalculator
import rs.core.logInfo
import yo.lib.mp.model.YoModel

class WeatherSettingsUtil() {
    /**
     * The manager is read from YoModel on each access rather than captured once.
     */
    private val locationManager: LocationManager2
        get() = YoModel.locationManager

    private var pLocationId: String? = null
    var locationId: String?
        get() = pLocationId
        private set(value) {
            pLocationId = value
        }

    /**
     * Created lazily on the first isNearby call, which is its only user.
     */
    private val calculator: SunCalculator by lazy {
        createCalculator()
    }

    private var pCurrentInfo: LocationInfo? = null
    var currentInfo: LocationInfo?
        get() = pCurrentInfo
        private set(value) {
            pCurrentInfo = value
        }

    private var pForecastInfo: LocationInfo? = null
    var forecastInfo: LocationInfo?
        get() = pForecastInfo
        private set(value) {
            pForecastInfo = value
        }

    // ---------------------------------------------------------------------------
    // Factory
    // ---------------------------------------------------------------------------

    private fun createCalculator(): SunCalculator = SunCalculator()

    // ---------------------------------------------------------------------------
    // Commit
    // ---------------------------------------------------------------------------

    fun applyChanges() {
        // With no location set, apply is skipped, but the manager is still notified and
        // dispatched.
        pCurrentInfo?.apply()
        locationManager.notifyChanged()
        locationManager.dispatch()
    }

    // ---------------------------------------------------------------------------
    // Derived values
    // ---------------------------------------------------------------------------

    fun getForecastProvider(): String {
        // An override stored on the location wins; otherwise WeatherManager's resolved forecast
        // provider is used. A provider without a display name gives an empty string.
        val forecastProvider = getProviderId("forecast")
        val forecastProviderId = forecastProvider ?: WeatherManager.resolveProvider(
            "forecast"
        )
        return WeatherManager.providerNameFor("forecast", forecastProviderId) ?: ""
    }

    fun getProviderId(requestId: String): String? = pCurrentInfo?.getProviderIdFor(requestId)

    fun getCoordinates(): GeoPoint {
        var lat: Double
        var lon: Double
        val info = pCurrentInfo
        // The live GPS position is used only for the "#home" location while geolocation is active.
        // Otherwise the location's data source is used, and with no location info the result is
        // 0.0, 0.0.
        if (locationManager.isGeoActive() && "#home" == pLocationId) {
            (locationManager.gpsLocator).let {
                lat = it.latitude
                lon = it.longitude
            }
        } else if (info != null) {
            info.dataSource.let {
                lat = it.latitude
                lon = it.longitude
            }
        } else {
            lat = 0.0
            lon = 0.0
        }
        return GeoPoint(lat, lon)
    }

    // ---------------------------------------------------------------------------
    // Location setup
    // ---------------------------------------------------------------------------

    fun selectCurrentLocation() {
        val locationId = locationManager.selectedId
        setLocation(locationId)
    }

    fun setLocation(locationId: String) {
        pLocationId = locationId
        // When the city lookup yields null, currentInfo keeps its previous value instead of being
        // cleared.
        var info = locationManager.resolveCityId(locationId)
        if (info != null) {
            pCurrentInfo = LocationRepository.requireById(info)
        }
        // Unlike the city lookup, a failed id lookup throws IllegalStateException, and pLocationId
        // and possibly currentInfo have already been updated by then.
        info = locationManager.resolveId(locationId) ?: error("Required value was null.")
        pForecastInfo = LocationRepository.requireById(info!!)
    }

    // ---------------------------------------------------------------------------
    // Day/night
    // ---------------------------------------------------------------------------

    fun isNearby(time: Long, locationInfo: LocationInfo): Boolean {
        // The single calculator is re-timed before each read. The result is true when the sun's
        // altitude there is below zero, e.g. -5.0 gives true and 0.0 gives false.
        calculator.setTime(time)
        return calculator.getSunPosition(locationInfo.dataSource).altitude < 0.0
    }

    // ---------------------------------------------------------------------------
    // Provider mutations
    // ---------------------------------------------------------------------------

    /**
     * Updates the current-weather provider for the location.
     *
     * Passing "default" or empty string clears the provider (set to `null`).
     *
     * @param clearStation Also clears the station selection.
     */
    fun onCurrentProviderSelected(
        inputProviderId: String,
        clearStation: Boolean,
        commit: Boolean,
    ) {
        var providerId: String? = inputProviderId
        if (providerId == "default" || providerId == "") providerId = null
        logInfo(TAG, "onCurrentProviderSelected: $providerId, apply=$commit")
        // With no location info nothing is stored, but a commit still notifies and dispatches
        // through the location manager.
        pCurrentInfo?.let { info ->
            info.setProviderId("current", providerId)
            if (clearStation) info.setStation(null)
            if (commit) info.apply()
        }
        if (commit) {
            locationManager.notifyChanged()
            locationManager.dispatch()
        }
    }

    /** Updates the forecast provider for the current location. */
    fun onForecastProviderSelected(
        inputProviderId: String,
        commit: Boolean,
    ) {
        logInfo(TAG, "onForecastProviderSelected: $inputProviderId, apply=$commit")

        var providerId: String? = inputProviderId
        // This uses the same mapping as the current-provider method: "default" or "" stores null
        // and clears the forecast override.
        if (providerId == "default" || providerId == "") providerId = null
        pCurrentInfo?.let { info ->
            info.setProviderId("forecast", providerId)
            if (commit) info.apply()
        }
        if (commit) {
            locationManager.notifyChanged()
            locationManager.dispatch()
        }
    }

    /** Updates the station selection (and the corresponding provider override). */
    fun onStationSelected(
        providerId: String?,
        station: WeatherStation?,
        commit: Boolean,
    ) {
        // Unlike the provider methods, providerId is stored as given with no "default" mapping. A
        // commit here only applies the info and does not notify the location manager.
        logInfo(TAG, "onStationSelected: providerId=$providerId, st=$station, apply=$commit")
        pCurrentInfo?.let { info ->
            info.setProviderId("current", providerId)
            info.setStation(station)
            if (commit) info.apply()
        }
    }

    /** Clears a provider override for the given request type and commits immediately. */
    fun clearProvider(request: String) {
        // Only the "current" request also drops the station. The info is applied, but the location
        // manager is not notified.
        pCurrentInfo?.let { info ->
            info.setProviderId(request, null)
            if (request == "current") info.setStation(null)
            info.apply()
        }
    }

    companion object {
        private val TAG =
            "WeatherSettingsUtil"
    }
}
