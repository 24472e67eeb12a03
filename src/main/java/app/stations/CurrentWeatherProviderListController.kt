/*
 * Builds a selectable list of current-weather providers for one location, headed by a default
 * entry, and fills each entry with a temperature and icon as weather arrives. initialize builds
 * three lists from the same provider order: ids, catalog descriptors and display items. It then
 * marks the chosen provider as selected. loadWeatherAsync starts one load task per provider inside
 * a parallel group. Each finished task, or an already fresh cache record, passes through
 * updateItemWithWeather, which stores a WeatherState and pushes the changed item to listeners
 * through itemsSignal.
 */
package app.stations

import app.util.AdsState
import app.astro.SunCalculator
import app.location.LocationInfo
import app.location.LocationRepository
import time.TimeUtils
import i18n.Localizer
import app.weather3.WeatherIconPicker
import app.weather3.WeatherIcons
import app.weather3.WeatherLoadTask
import app.stations.ProviderOption as ProviderDescriptor
import app.weather3.WeatherManager
import app.weather3.WeatherRequest
import app.weather3.WeatherText
import weather.CachedWeatherResult
import weather.WeatherCacheRecord
import rs.core.d
import rs.core.p
import rs.core.event.EventDispatcher
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.lib.mp.model.YoModel
import java.util.ArrayList

private const val TAG = "CurrentWeatherProviderListController"
private const val ALIAS_DEFAULT = "default"

class CurrentWeatherProviderListController private constructor(
    private val locationInfo: LocationInfo,
) {
    private var items: List<ProviderItem> = emptyList()
    private var loadTask: LoadTask? = null
    private var providerIds: List<String> = emptyList()

    /**
     * Index-aligned with providerIds, since getCatalogItems builds it from getProviderIds;
     * updateItemWithWeather relies on that alignment.
     */
    private var providerDescriptors: List<ProviderDescriptor> = emptyList()
    private var defaultProviderId: String? = null
    private var selectedProviderId = ALIAS_DEFAULT

    private var needsRefresh = false
    @JvmField
    val itemsSignal = EventDispatcher<Any?>()
    private val weatherResolver = WeatherIconPicker()

    private var itemWeather: MutableMap<String, WeatherState> = mutableMapOf()

    /**
     * The SunCalculator is created only on the first isRefreshNeeded call and then reused.
     */
    private val lazyTimeZoneHelper: Lazy<SunCalculator> = lazy {
        createTimeZoneHelper()
    }

    // Debug-only consistency check: at most one item may be selected
    private fun assertSingleSelected() {
        if (!AdsState.bannerShown) return
        check(items.filter { s -> s.isSelected }.count() < 2)
    }

    /**
     * initialize runs before defaultProviderId is assigned, so defaultProviderId is still null
     * during the initial selection.
     */
    constructor(locationInfo: LocationInfo, selectedProviderId: String) : this(locationInfo) {
        initialize(selectedProviderId)
        val locationEntry = getLocationManager().resolveCityId(locationInfo.id)
        defaultProviderId = WeatherManager.getLocationProviderId(locationEntry, "current")
        p(TAG, "init: default=$defaultProviderId, selected=$selectedProviderId")
    }

    private fun getLocationManager() = YoModel.locationManager

    private fun getTimeZoneHelper(): SunCalculator {
        return lazyTimeZoneHelper.value
    }

    /**
     * Runs once the whole group ends: it detaches the group's listeners and clears loadTask, which
     * lets loadWeatherAsync pass its check again.
     */
    private val groupFinishListener: (TaskResult) -> Unit = { _ ->
        p(TAG, "onProvidersWeatherTaskFinish")
        val task = loadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            loadTask = null
        }
    }
    private val taskFinishListener: (TaskResult) -> Unit = { e -> onProviderWeatherTaskFinish(e) }

    private fun onProviderWeatherTaskFinish(taskEvent: TaskResult) {
        val task = taskEvent.task as WeatherLoadTask
        // Each task finishes once, so its listener is detached here.
        task.onFinishSignal.remove(taskFinishListener)
        val request = task.request
        val weatherCache = WeatherManager.getWeatherCache()
        // A failed task yields a null record, and updateItemWithWeather then shows the placeholder
        // cloud icon with no temperature.
        val record = if (task.isSuccess()) weatherCache.getOrCreateRecord(request, false) else null
        updateItemWithWeather(request.getCacheKeyField(), record)
    }

    private fun createTimeZoneHelper(): SunCalculator {
        return SunCalculator()
    }

    private fun updateItemWithWeather(providerName: String?, record: WeatherCacheRecord?) {
        // A request with no cache key field is treated as the default alias.
        val key: String = providerName ?: ALIAS_DEFAULT
        var index = providerIds.indexOf(key)
        // An unknown key falls back to index 0, the default entry. For example, with ids
        // ["default", "a", "b"], the key "x" updates the default descriptor.
        if (index == -1) index = 0
        val descriptor = providerDescriptors[index]

        // Placeholder values stay in place unless the record actually holds weather.
        val state = WeatherState()
        state.temperature = null
        state.icon = WeatherIcons.getPrecipitationCloud()
        if (record != null && record.hasWeather) {
            val weather = (record as CachedWeatherResult).weather
            state.temperature = WeatherText.formatWeatherTemperature(weather, false, false)

            // needsRefresh is true when the sun was below the horizon at initialize time, and it
            // is passed to the icon picker as its adjustment flag.
            state.icon = weatherResolver.pickIconAdjusted(weather, needsRefresh)

            // For the default entry only, the description is replaced with the name of the
            // provider that the record's location server uses for "current" weather.
            if (key == ALIAS_DEFAULT) {
                val locationInfo = LocationRepository.findById(record.getLocationId())
                if (locationInfo != null) {
                    val server = locationInfo.getServer()
                    if (server.getProviderId("current") != null) {
                        descriptor.description = WeatherManager.providerNameFor("current", server.getProviderId("current"))
                    }
                }
            }
        }
        itemWeather[descriptor.id] = state

        // If this request's key equals the location's own default provider, the same state is also
        // stored under the default alias.
        if (defaultProviderId == providerName) itemWeather[ALIAS_DEFAULT] = state

        d(TAG, "updateItemWithWeather: $key, w=$state")
        // Items are matched on their name field, and a dispatch happens only when a matching item
        // exists.
        val item = items.firstOrNull { item -> item.name == key }
        if (item != null) {
            item.weather = state
            itemsSignal.dispatch(item)
        }
    }

    fun notifyItemsChanged() {
        // Detaches every itemsSignal listener and dispatches nothing.
        itemsSignal.removeAll()
    }

    fun getItems(): List<ProviderItem> = items

    fun getSelectedProviderId(): String = selectedProviderId

    fun initialize(selectedProviderId: String) {
        // Uses the current time and the location to compute the sun-altitude flag that later icon
        // picks use.
        needsRefresh = isRefreshNeeded(TimeUtils.now(), locationInfo)
        providerIds = getProviderIds()
        providerDescriptors = getCatalogItems()
        // The weather map is reset to empty on each initialize call.
        itemWeather = HashMap()
        val list = ArrayList<ProviderItem>()
        for (i in providerDescriptors.indices) {
            val descriptor = providerDescriptors[i]
            val item = ProviderItem(descriptor.id, descriptor.name, descriptor.description?.toString())
            list.add(item)
            if (itemWeather.containsKey(descriptor.id)) {
                item.weather = itemWeather[descriptor.id]
            }
        }
        items = list
        // Runs after items is rebuilt, so the selection is applied to the new item objects.
        selectProvider(selectedProviderId)
        p(TAG, "init: items count=${list.size}")
    }

    companion object {
        @JvmStatic
        fun getCatalogItems(): List<ProviderDescriptor> {
            val providerIds = getProviderIds()
            val result = ArrayList<ProviderDescriptor>(providerIds.size)
            for (i in providerIds.indices) {
                val providerId = providerIds[i]
                val providerName = WeatherManager.providerName(providerId) ?: ""
                val descriptor = ProviderDescriptor()
                // provider specific workaround
                if (providerId == "foreca-nowcasting") {
                    descriptor.description = "By Foreca"
                }
                descriptor.id = providerId
                descriptor.name = providerName
                // Index 0 is always the default alias added by getProviderIds, so it is shown
                // under the translated label "Default" instead of a provider name.
                if (i == 0) descriptor.name = Localizer.translate("Default")
                result.add(descriptor)
            }
            return result
        }

        fun getProviderIds(): MutableList<String> {
            val providerOrder = WeatherManager.providerOrder
            val result = mutableListOf<String>()
            result.add(ALIAS_DEFAULT)
            // providerOrder is an array, and the spread copies its ids after the default alias,
            // keeping their order.
            result.addAll(listOf(*providerOrder))
            return result
        }
    }

    fun isRefreshNeeded(millis: Long, locationInfo: LocationInfo): Boolean {
        getTimeZoneHelper().setTime(millis)
        val sunPosition = getTimeZoneHelper().getSunPosition(locationInfo.dataSource)
        return sunPosition.altitude < 0
    }

    fun loadWeatherAsync() {
        p(TAG, "loadWeatherAsync")
        // Throws IllegalStateException if a previous group is still running; loadTask is cleared
        // only by groupFinishListener.
        check(loadTask == null)
        val group = LoadTask()
        loadTask = group

        for (id in providerIds) {
            // The location id is resolved on each loop pass, and a null result aborts the call
            // with an exception.
            val locationId = getLocationManager().resolveId(locationInfo.id) ?: throw IllegalStateException("Required value was null.")
            var providerId: String? = id
            // The default alias and an empty id both become a request with a null provider id.
            if (providerId == ALIAS_DEFAULT || providerId == "") providerId = null
            val request = WeatherRequest(locationId, "current", providerId)
            val weatherCache = WeatherManager.getWeatherCache()
            val record = weatherCache.getOrCreateRecord(request, false)
            // A record updated now is shown at once; the network task is still queued for that
            // provider.
            if (record != null && record.isUpdatedNow()) {
                val weatherKey = request.getCacheKeyField()
                updateItemWithWeather(weatherKey, record)
            }
            // These fields are set before the task is created, so the task sees them.
            request.saved = true
            request.clientItem = "currentProviders"
            val task: Task2 = WeatherLoadTask(request)
            task.onFinishSignal.add(taskFinishListener)
            d(TAG, "loadWeatherAsync: provider=" + this.selectedProviderId)
            // Tasks join the group in "parallel" mode, so their finish order, and therefore the
            // order of item updates, is not fixed.
            group.add(task, true, "parallel")
        }
        group.onFinishSignal.add(groupFinishListener)
        group.start()
    }

    fun selectProvider(selectedProviderId: String) {
        this.selectedProviderId = selectedProviderId

        // Re-selecting the item that is already selected returns early and dispatches nothing.
        val existing = items.find { i -> i.name == this.selectedProviderId }
        if (existing!=null) {
            if (existing.isSelected) {
                assertSingleSelected()
                return
            }
        }

        // The old item is cleared and dispatched before the new one is set, so listeners never see
        // two items selected. If no item matches, the result is that nothing is selected.
        val currentSelected = items.find { i -> i.isSelected }
        if (currentSelected != null) {
            currentSelected.isSelected = false
            itemsSignal.dispatch(currentSelected)
        }

        val newSelected = items.find { i -> i.name == this.selectedProviderId }
        if (newSelected != null) {
            newSelected.isSelected = true
            itemsSignal.dispatch(newSelected)
        }

        assertSingleSelected()
    }
}
