/*
 * Keeps the location-info cache and landscape state in step. Construction installs
 * GeoLocationCallback and LocationInfoCallback on the location manager. start() subscribes a
 * listener that, on the Clock thread, turns each changed location's landscape flags into
 * LandscapeInfo state. purgeUnusedLocations gathers every id still in use and removes all other
 * cache entries. Ids in use come from home, recents, GPS, IP, widgets and visited locations, from
 * cached locations with a station, a landscape or a custom name, and from their server city ids.
 */
package app.host.startup

import app.alarm.WidgetsOptions
import app.background.AppHost
import app.util.Clock
import app.weather3.WeatherIconPicker
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.p
import rs.core.severe
import app.location.CityIdResolver
import app.location.LocationInfo
import app.location.LocationRepository as LocationInfoCache
import app.location.LocationInfoFlags
import app.location.LocationManager2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.widget.WidgetSettings

class LocationInfoSync {
    private var initialized = false

    private val listener: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            Clock.threadController().checkThread()
            // The event must be a DeltaEvent carrying InfoDeltas; any other type fails the cast
            // with ClassCastException.
            val info = (value as DeltaEvent).delta as LocationInfoCache.InfoDeltas
            p("onLocationInfoCacheChange(), delta...\n$info")
            for (locationInfoFlags in info.infoDeltas) {
                applyLandscapeDelta(locationInfoFlags)
            }
        }
    }

    val locationManager: LocationManager2 = YoModel.locationManager

    /**
     * Returns the set that purgeUnusedLocations keeps; any cache key whose normalized form is
     * absent from it gets purged.
     */
    private fun collectKnownLocationIds(): HashSet<String> {
        val homeId = collectHomeIds()
        val fixedHomeId = locationManager.fixedHomeId
        if (fixedHomeId != null) {
            homeId.add(CityIdResolver.normalize(fixedHomeId))
        }
        locationManager.ipLocationInfo?.let { info ->
            info.locationId?.let { id ->
                homeId.add(CityIdResolver.normalize(id))
            }
        }
        for ((key, info) in LocationInfoCache.getInfosById()) {
            val normalizedId = CityIdResolver.normalize(key)
            val landscapeShortId = info.getLandscapeId()
            // A cached location counts as in use if it has a station, a landscape id or a custom
            // name.
            val isRecent = info.getStation() != null || landscapeShortId != null || info.hasCustomName()
            if (isRecent && !homeId.contains(normalizedId)) {
                homeId.add(normalizedId)
            }
        }
        homeId.addAll(locationManager.geoWatcher.visitedIds)
        val derivedIds = HashSet<String>()
        // For each gathered id, the cached entry's server cityId is also kept. A location whose
        // server maps it to a city therefore protects that city's entry too. Ids with no cached
        // info are logged and skipped.
        for (locationId in homeId) {
            val info = LocationInfoCache.findById(locationId)
            if (info == null) {
                severe("info is null, locationId=${locationId}, fixedHomeId=${fixedHomeId}")
                continue
            }
            val base = info.getServer().cityId
            if (base == null) continue
            derivedIds.add(CityIdResolver.normalize(base))
        }
        // The derived ids are merged only after the loop, since adding to homeId while iterating
        // it would throw ConcurrentModificationException.
        homeId.addAll(derivedIds)
        return homeId
    }

    private fun collectHomeIds(): HashSet<String> {
        val homeWidget = widgetSettings
        val homeIds = HashSet<String>()
        homeIds.add(locationManager.getHomeId())
        homeIds.addAll(locationManager.recentIds)
        val gpsLocationId = locationManager.gpsLocator.locationId
        if (gpsLocationId != null && !homeIds.contains(gpsLocationId)) {
            homeIds.add(gpsLocationId)
        }
        val ipInfo = locationManager.ipLocationInfo
        val rawIpId = ipInfo?.locationId
        if (rawIpId != null) {
            // IP info without a location id is skipped.
            val ipId = CityIdResolver.normalize(rawIpId)
            if (!homeIds.contains(ipId)) {
                homeIds.add(ipId)
            }
        }
        for (widgetInfo in homeWidget.getWidgetInfos()) {
            // Widgets bound to "#home" follow the home location, which getHomeId already added.
            if (widgetInfo.locationId == "#home") continue
            homeIds.add(widgetInfo.locationId)
        }
        return homeIds
    }

    var widgetSettings: WidgetSettings = WidgetsOptions.widgetsOptions
        private set

    /**
     * Creates and registers a LandscapeInfo for any landscape server id not yet in the collection,
     * so every item has state to update.
     */
    private fun applyLandscapeDelta(info: LocationInfoFlags) {
        val manager = AppHost.model.locationManager
        val locationId = info.id
        for (landscape in info.landscapeItems) {
            val landscapeServerId = LandscapeServer.resolvePhotoLandscapeId(landscape.shortId)
            var landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeServerId)
            if (landscapeInfo == null) {
                landscapeInfo = LandscapeInfo(landscapeServerId)
                LandscapeInfoCollection.put(landscapeInfo)
            }
            // The active flag is consumed: it is cleared on the item and the landscape is marked
            // new. isNotified is reset only when the delta belongs to the current home location.
            if (landscape.isActive) {
                p("isNew, id=${landscape.shortId}")
                landscape.isActive = false
                landscapeInfo.isNew = true

                if (manager.getHomeId() == locationId) {
                    landscapeInfo.isNotified = false
                }
            } else if (landscape.isLocked) {
                p("isReloadPending, id=${landscape.shortId}")
                landscape.isLocked = false
                landscapeInfo.isRedownloadPending = true
            }
            landscapeInfo.apply()
        }
        // Each landscape is applied inside the loop, and the whole collection once at the end.
        LandscapeInfoCollection.apply()
    }

    fun purgeUnusedLocations() {
        val knownLocationIds: HashSet<String> = collectKnownLocationIds()
        val infoById = LocationInfoCache.getInfosById()
        val purgeIds = ArrayList<String>()
        for (key in infoById.keys) {
            // Purge ids are collected first and removed afterwards, so the map is not modified
            // while its keys are iterated.
            val normalizedId = CityIdResolver.normalize(key)
            if (knownLocationIds.contains(normalizedId)) {
                continue
            }
            // the 2640729 location is never purged
            if (CityIdResolver.normalize("2640729") == CityIdResolver.normalize(normalizedId)) {
                continue
            }
            purgeIds.add(normalizedId)
        }

        if (purgeIds.isNotEmpty()) {
            p("purgeLocations: unused ${purgeIds.size} of ${infoById.size}")
        }
        val n = purgeIds.size
        for (i in 0 until n) {
            // Purge ids are stored normalized, so they are denormalized to look the entry up
            // again. The cast requires that result to match an existing cache key.
            val locationId = CityIdResolver.denormalize(purgeIds[i])
            val info = infoById[locationId] as LocationInfo
            p("location purged, id=$locationId")
            // Removing the home location throws instead of proceeding.
            if (locationManager.getHomeId() == info.id) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCache.remove(info)
            // This check runs after the removal and throws if the removed entry's server id is the
            // protected one.
            if (info.getServer().id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    fun start() {
        // The flag is per instance, so each LocationInfoSync may subscribe its listener only once.
        if (initialized) throw IllegalStateException("Already initialized")
        initialized = true
        LocationInfoCache.getChangeEvents().addListener(listener)
    }

    val locationCache = WeatherIconPicker()

    /**
     * Property initializers and init blocks run in declaration order, so locationManager is
     * already set when the callbacks are installed here.
     */
    init {
        locationManager.locationSource = GeoLocationCallback()
        locationManager.recentsPolicy = LocationInfoCallback()
    }

    companion object {
        @JvmField
        var verbose = false
    }


}
