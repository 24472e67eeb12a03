package app.state2

import app.background.AppHost
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.weather3.WeatherIconPicker
import a2.DeviceFlags
import yo.widget.WidgetInfo

class WidgetModel(val info: WidgetInfo) {
    val model: LocationSelector
    val watcher: app.moment.ModelChangeSet

    init {
        val locationId = info.locationId
        // A widget model cannot exist without a location id, so construction fails early.
        if (locationId == null) {
            throw IllegalStateException("locationId is null")
        }
        val host = AppHost.model
        val model = LocationSelector(host.locationManager, "widget")
        model.selectLocationDefault(locationId)
        val controller = model.computeController
        // Auto update and auto load keep current weather fresh without explicit requests from the
        // widget.
        controller.autoUpdate = true
        val client = controller.current
        client.autoLoad = true
        this.model = model

        // The device flag is read once here; later changes are not applied to existing models.
        val deviceFlags = DeviceFlags.isActive
        // No weather request holds a device flag and DeviceFlags.isActive is always false (README): it reaches none.

        val watcher = app.moment.ModelChangeSet(model, "widget model, id=" + info.widgetId)
        this.watcher = watcher

    }

    private var iconPicker = WeatherIconPicker()

    // The same things under the names that the widget controllers use.
    val location get() = model
    val locationSelector get() = model
    val locationModel get() = model
    val momentModel get() = watcher
    val changeSet get() = watcher
    val weatherModel get() = watcher
    val widgetInfo get() = info

    /** The widgets' settings: their background's colour, opacity and corners. */
    val settings get() = AppHost.model.widgetSettings
    val backgroundOptions get() = settings

    /** How the widget fits its text: 1 shrinks the temperature to the width. Nothing sets another mode than 0 (README). */
    val displayInfo = DisplayInfo()

    /** The widget's kind as a state code: its provider id (3 = the forecast widget; WidgetStateCheck). */
    fun getState() = State(info.providerId)

    class State(val code: Int)

    class DisplayInfo {
        @JvmField
        var textSizeMode = 0
    }

    fun dispose() {
        watcher.detach()
        model.dispose()
    }

    fun isDefaultLocation(): Boolean {
        val locationId = model.pendingId
        if (locationId == null) return false
        val defaultLocationId = AppHost.widgetSelectionController.location
        val homeId = AppHost.model.locationManager.getHomeId()
        // True only when the widget follows the chosen default location and that location is not
        // home.
        return locationId == defaultLocationId && locationId != homeId
    }
}
