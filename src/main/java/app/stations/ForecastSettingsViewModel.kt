/*
 * Lets the user choose the forecast weather provider, either for one location named in the
 * arguments or globally for the current location. handleArguments must run first, because it sets
 * the store's location, the title and the starting provider id that the lazy items list reads.
 * onItemSelected records the choice. applySelection then does one of three things: it saves the
 * choice to that location, asks for confirmation through onConfirm, or writes the global request
 * provider. resetLocation and applyAndClose apply the global choice and then fire onApplied.
 */
package app.stations

import app.data.Bundle2
import i18n.Localizer
import app.location.LocationInfo
import app.location.LocationRepository
import ui.ButtonState
import app.util.AdsState
import app.weather3.WeatherManager
import rs.core.event.BooleanProperty
import rs.core.log
import rs.lib.mp.ui.Actor
import yo.lib.mp.model.YoModel

class ForecastSettingsViewModel : Actor() {
    @JvmField
    var onConfirm: ((ButtonState) -> Unit)? = null
    @JvmField
    var onApplied: (() -> Unit)? = null
    private var fromLocation = false
    @JvmField
    val title = BooleanProperty("")
    private val serviceTitle = Localizer.get("Weather service")
    /**
     * Built once on first access, so each item's isSelected reflects selectedProviderId at that
     * moment, and later onItemSelected calls do not update those flags.
     */
    val items: List<ProviderItem> by lazy { buildItems() }
    /**
     * "default" is a sentinel for the manager's default forecast provider, and
     * selectedProviderName resolves it.
     */
    private var selectedProviderId: String = "default"
    /**
     * Becomes true when a different id is picked and stays true, even if the starting id is picked
     * again later.
     */
    private var selectionChanged = false
    private val selectedProviderName: String
        get() = WeatherManager.providerName(if (selectedProviderId == "default") WeatherManager.defaultProviderId("forecast") else selectedProviderId) ?: ""
    private val settingsStore = WeatherSettingsUtil()

    /**
     * Throws IllegalStateException if the store has no current location, for example before
     * handleArguments has run.
     */
    val locationInfo: LocationInfo
        get() = checkNotNull(settingsStore.currentInfo)

    private fun buildItems(): List<ProviderItem> {
        val locationManager = YoModel.locationManager
        val resolvedId = locationManager.resolveId(locationManager.selectedId)
        // "nws" is offered only when the selected location id resolves and that location reports
        // isSpecialDateLocation; an unresolved id gives false.
        val hasNws = if (resolvedId != null) LocationRepository.requireById(resolvedId).isSpecialDateLocation() else false
        return getItemList(hasNws).map {
            ProviderItem(it.id, it.name, it.description?.toString()).apply {
                isSelected = selectedProviderId == it.id
            }
        }.toCollection(ArrayList())
    }

    /**
     * Whoever receives onConfirm handles the dialog's outcome; the message fills in the selected
     * provider name and the store's location name.
     */
    private fun showConfirmDialog() {
        val state = ButtonState().apply {
            message = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", selectedProviderName, settingsStore.currentInfo?.getName())
        }
        onConfirm?.invoke(state)
    }

    /**
     * When reset is requested, the store's forecast provider is cleared before the global request
     * provider is set.
     */
    private fun applyChanges(resetLocationSettings: Boolean) {
        log("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        if (resetLocationSettings) {
            settingsStore.clearProvider("forecast")
        }
        WeatherManager.setRequestProvider("forecast", selectedProviderId)
    }

    /**
     * returns true if any action needed to interact with user
     */
    fun applySelection(): Boolean {
        log("applyChanges(), selectionChanged=${selectionChanged}")
        // With no change recorded, nothing is written and no dialog is needed.
        if (!selectionChanged) return false
        // Opened for a specific location, so the choice is saved on that location directly and
        // completion is signalled without a dialog.
        if (fromLocation) {
            settingsStore.onForecastProviderSelected(selectedProviderId, true)
            onApplied?.invoke()
            return false
        }
        // The location already has its own forecast provider, so the user must decide first;
        // returning true tells the caller a dialog is pending.
        if (settingsStore.getProviderId("forecast") != null) {
            showConfirmDialog()
            return true
        }
        applyChanges(false)
        return false
    }

    fun confirmSelection(): Boolean {
        return applySelection()
    }

    fun resetLocation() {
        applyChanges(true)
        onApplied?.invoke()
    }

    fun applyAndClose() {
        applyChanges(false)
        onApplied?.invoke()
    }

    fun onItemSelected(item: ProviderItem) {
        log("ForecastSettingsViewModel", "onItemSelected() ${item.itemId}")
        val itemId = item.itemId
        // The ids are compared before assignment, so re-selecting the current id does not mark a
        // change.
        if (selectedProviderId != itemId) selectionChanged = true
        selectedProviderId = itemId
    }

    fun handleArguments(arguments: Bundle2?) {
        if (arguments != null && arguments.containsKey("extra_location_id")) {
            // A missing string returns early, which leaves the title, the starting id and
            // fromLocation untouched.
            val locationId = arguments.getString("extra_location_id") ?: return
            settingsStore.setLocation(locationId)
            title.set(Localizer.get("Weather forecast") + " - " + locationInfo.getName())
            // Starts from the location's own forecast provider if set, otherwise the sentinel.
            selectedProviderId = settingsStore.getProviderId("forecast") ?: "default"
            fromLocation = true
        } else {
            settingsStore.selectCurrentLocation()
            title.set(Localizer.get("Weather forecast"))
            // Starts from the globally stored forecast provider, or the sentinel.
            selectedProviderId = WeatherManager.getStoredProviderId("forecast") ?: "default"
        }
    }

    /**
     * Clears the callbacks; later safe-call invocations then do nothing.
     */
    override fun onDispose() {
        onConfirm = null
        onApplied = null
    }

    companion object {
        @JvmStatic
        fun getItemList(isHome: Boolean): List<ProviderOption> {
            val ids = getProviderIds(isHome)
            return ids.mapIndexed { i, providerId ->
                val name = WeatherManager.providerName(providerId) ?: ""
                ProviderOption().apply {
                    if (providerId == "foreca-nowcasting") description = "By Foreca"
                    id = providerId
                    this.name = name
                    if (i == 0) this.name = Localizer.get("Default")
                }
            }
        }

        fun getProviderIds(isHome: Boolean): List<String> {
            // The source order depends on AdsState.debugEnabled; "default" always comes first.
            val providerIds = if (AdsState.debugEnabled) WeatherManager.firstHomeProviderOrder else WeatherManager.fallbackProviderOrder
            val list = ArrayList<String>()
            list.add("default")
            for (id in providerIds) list.add(id)
            // the NWS provider is offered only where the location supports it
            if (isHome) list.add("nws")
            return list
        }
    }
}
