/*
 * Builds a two-row settings summary for the current location, showing the current-weather source
 * and the forecast provider. It publishes the rows in title and the location name in appTitle. The
 * constructor selects the current location in the store, and refresh or updateLocationTitle
 * rebuild the rows from it. openItem turns a row index into a MapRequest carrying the location id.
 */
package app.stations

import app.data.Bundle2
import i18n.Localizer
import app.location.LocationInfo
import app.location.WeatherStation
import app.map.MapRequest
import app.weather3.WeatherManager
import rs.core.event.BooleanProperty
import rs.lib.mp.ui.Actor
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import app.stations.SettingsItem as RadarFrame

class WeatherSummaryViewModel : Actor() {
    /**
     * Must be assigned before openItem, or access throws UninitializedPropertyAccessException.
     */
    lateinit var onActivityOpen: (MapRequest) -> Unit
    val title = BooleanProperty(emptyList<RadarFrame>())
    val appTitle = BooleanProperty("YoWindow")
    private val settingsStore = WeatherSettingsUtil()

    init {
        settingsStore.selectCurrentLocation()
    }

    /**
     * Empties both properties; reset and onDispose share this step.
     */
    private fun resetTitles() {
        title.removeAll()
        appTitle.removeAll()
    }

    private val locationInfo: LocationInfo
        get() = checkNotNull(settingsStore.currentInfo)

    private fun updateItems() {
        val list = ArrayList<RadarFrame>()
        val item0 = RadarFrame(true, 0, Localizer.get("Current weather"))
        val station = locationInfo.getStation()
        // Without a station, the summary is the name of the location's current provider, falling
        // back to the manager's resolved one. With a station, the summary describes the station
        // itself.
        item0.summary = if (station == null) {
            val providerId = locationInfo.getProviderIdFor("current") ?: WeatherManager.resolveProvider("current")
            WeatherManager.providerNameFor("current", providerId) ?: ""
        } else {
            StationsInfoSummaryUtil.buildStationSummary(station)
        }
        list.add(item0)
        val item1 = RadarFrame(true, 1, Localizer.get("Weather forecast"))
        item1.summary = settingsStore.getForecastProvider()
        list.add(item1)
        title.set(list)
    }

    val currentStation: WeatherStation?
        get() = locationInfo.getStation()

    fun refresh() {
        updateItems()
    }

    fun openItem(index: Int) {
        // Row 0 maps to target 1 and row 1 to target 2; any other index throws.
        val target = when (index) {
            0 -> 1
            1 -> 2
            else -> throw IllegalArgumentException("Unknown item $index")
        }
        val data = Bundle2()
        data.putString("extra_location_id", locationInfo.id)
        val req = MapRequest(target, data)
        onActivityOpen.invoke(req)
    }

    fun updateLocationTitle() {
        appTitle.set(locationInfo.getName())
        updateItems()
    }

    fun reset() {
        resetTitles()
    }

    override fun onDispose() {
        resetTitles()
    }

    companion object {
    }
}
