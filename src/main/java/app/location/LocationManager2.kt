/*
 * Keeps the app's location state on one thread: which location is selected, what "#home" resolves
 * to, whether geo location is on, and an ordered recents list with favorite flags. Mutators record
 * what changed in a pending LocationDelta obtained through delta(), and most of them record only
 * after start() has run. dispatch() then hands off to a ThreadChecker built with validate(), which
 * sends the delta as a DeltaEvent on changeSignal and clears it. "#home" resolves through the GPS
 * locator, a fixed home id, an IP-detected id and a built-in default, in that order. Recents are
 * kept as an id list plus a map of RecentLocation entries, with favorites ahead of plain recents.
 */
package app.location

import config.FeatureFlags
import report.ErrorReporter
import app.time.Timer
import app.location2.LocationInfo as LocationInfo2
import app.store.CoreModel
import app.util.AdsState
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.info
import rs.core.severe
import rs.core.task.TaskResult
import rs.core.thread.ThreadChecker
import yo.core.options.AppPreferences

/**
 * Every accessor with a thread check fails when called off the thread that
 * Clock.threadController() checks, so other threads must post onto that thread first, as
 * selectLandscape does.
 */
class LocationManager2 {
    /**
     * Holds either the literal "#home", which resolveId maps to the current home, or a location
     * id; switchLocation compares against it to skip repeat selections.
     */
    var selectedId = "#home"
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            field = value
        }
    var locationSource: LocationSource = SimpleLocationInfoDownloader(CoreModel.instance.serverName.orEmpty())
    /**
     * Created lazily by delta() and set back to null by validate() just before the event goes out,
     * so changes marked during dispatch land in a new delta.
     */
    private var pendingDelta: LocationDelta? = null
    /**
     * Set by startIpDetect and cleared by the IP listener only on success; a cancelled or failed
     * task stays here, where isIpTaskRunning reads its isRunning flag.
     */
    var ipDetectTask: LocationInfoLoadTask? = null
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            field = value
        }
    /**
     * Written only by the IP-detect listener; once it is set, startIpDetect refuses to run again.
     */
    var ipLocationInfo: LocationIdHolder? = null
        get() {
            checkThread()
            return field
        }
    /**
     * Listeners on this and on gpsLocator are attached only while updateGeoWatching sees geo as
     * active.
     */
    val geoWatcher: GeoLocationMonitor = GeoLocationMonitor(this)
    val gpsLocator: LocationInfo2 = LocationInfo2()
    /**
     * addRecent, addRecentAt, setFavorite and the check in moveRecentToTop keep favorites first,
     * then plain recents with the newest first. Each id here should have an entry in recentById,
     * and removals drop it from both collections.
     */
    var recentIds: ArrayList<String> = ArrayList()
        get() {
            checkThread()
            return field
        }

    /**
     * State of "recent" locations by id, covering both recents and favorites.
     */
    val recentById = HashMap<String, RecentLocation>()
    /**
     * Until start() sets this, most mutators change state without recording anything in a delta.
     */
    private var started = false
    /**
     * Mirrors whether the geo listeners are attached, so updateGeoWatching adds or removes them
     * only when isGeoActive() changes.
     */
    private var geoWatching = false

    private var geoLocationOn = false
    /**
     * Set only through changeFixedHomeId; when non-null it wins over the IP location in resolveId,
     * but it loses to a GPS id while geo is active.
     */
    var fixedHomeId: String? = null
        get() {
            checkThread()
            return field
        }
        private set

    /**
     * Carries each delta that validate() sends.
     */
    @JvmField
    var changeSignal = EventDispatcher<DeltaEvent>()
    /**
     * Fired with null by start().
     */
    @JvmField
    var dataSignal = EventDispatcher<Any?>()
    /**
     * Fired with the new fixed home id when one is first set after start(), and with the info id
     * after IP detection succeeds.
     */
    val homeSignal = EventDispatcher2()
    /**
     * Asked for a full save on every delta() call, and consulted in changeFixedHomeId for its
     * restoring state.
     */
    @JvmField
    val homeWatcher = LocationRepository2(this)

    /**
     * validate is the callback; dispatch() calls invalidate on this, and delta() has it check the
     * thread too.
     */
    private val tasks = ThreadChecker(this::validate, "LocationManager")

    init {
        checkThread()
    }

    /**
     * Runs on geo monitor changes. With no fixed home, the GPS location id must already be set and
     * found in LocationRepository, or this throws; applyInfo then makes that location the fixed
     * home and silently selects "#home". The dispatch at the end sends whatever was marked.
     */
    private val geoWatchListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            checkThread()
            if (fixedHomeId == null) {
                val locationId = gpsLocator.locationId
                checkNotNull(locationId)
                val info = LocationRepository.findById(locationId)
                if (info == null) {
                    throw IllegalStateException("${locationId} not found in LocationInfoCache")
                }
                applyInfo(info)
                if (started) {
                    delta().markGeoChanged(true)
                    delta().markLocationChanged(true)
                }
            }

            // Reaches the same pending delta as the branch above, so the geo flag may simply be
            // marked again.
            if (isGeoActive() && started) {
                delta().markGeoChanged(true)
            }

            dispatch()
        }
    }

    /**
     * Shifts the entries between the two indexes by one and puts the moved id at toIndex. For
     * example, [A,B,C,D] with (1,3) gives [A,C,D,B], and (3,1) gives [A,D,B,C]. Both indexes must
     * be in range or check throws IllegalStateException. Favorite order is not checked here.
     */
    fun moveRecent(fromIndex: Int, toIndex: Int) {
        info("LocationManager.moveRecent(${fromIndex}, ${toIndex})")
        check(fromIndex >= 0 && fromIndex < recentIds.size) { "fromIndex is out of range, value=${fromIndex}" }
        check(toIndex >= 0 && toIndex < recentIds.size) { "toIndex is out of range, value=${toIndex}" }
        if (fromIndex == toIndex) return
        if (fromIndex < toIndex) {
            val t = recentIds[fromIndex]
            var i = fromIndex
            while (i < toIndex) {
                recentIds[i] = recentIds[i + 1]
                i++
            }
            recentIds[toIndex] = t
        } else {
            val t = recentIds[fromIndex]
            var i = fromIndex
            while (i > toIndex) {
                recentIds[i] = recentIds[i - 1]
                i--
            }
            recentIds[toIndex] = t
        }
        if (started) delta().markRecentsChanged(true)
    }

    /**
     * "#home" is rejected. The id is resolved, must be in both recentIds and recentById, and goes
     * to index 0 with the rest shifted down. The check allows the move only when the moved entry
     * is a favorite or the current top is not, so a plain recent never lands above a favorite.
     */
    fun moveRecentToTop(recentLocationId: String) {
        checkThread()
        check("#home" != recentLocationId)
        val rid = resolveId(recentLocationId)
        checkNotNull(rid)
        check(recentIds.contains(rid)) { "Unknown location id=${rid}" }
        check(recentById.containsKey(rid)) { "Location id=${rid} is not present in map" }
        check(!recentIds.isEmpty()) { "Recent location list is empty" }
        // The lookup uses the resolved id, as the membership checks above do.
        val recent = recentById.get(rid)
        checkNotNull(recent)
        val movedRecent = recent
        val from = recentIds.indexOf(rid)
        info("LocationManager", "moveToTop: ${recentLocationId}, from=${from}")
        if (from == 0) {
            return
        }
        val topRecentId = recentIds.first()

        val recentInfo = recentById.get(topRecentId)
        checkNotNull(recentInfo)
        val topRecent = recentInfo

        check(movedRecent.isFavorite() || !topRecent.isFavorite()) { "Invalid recent locations state: movedRecent.isFavorite=${movedRecent.isFavorite()}, topRecent.isFavorite=${topRecent.isFavorite()}" }

        recentIds.removeAt(from)
        recentIds.add(0, rid)
    }

    /**
     * Started by start().
     */
    val refreshTimer = Timer(60000L)
        get() {
            checkThread()
            return field
        }

    /**
     * Only marks the change; it reaches listeners on the next dispatch() or apply().
     */
    fun notifyChanged() {
        checkThread()
        delta().markHomeChanged(true)
    }

    /**
     * Re-syncs the geo listeners with the current flags first, then, once started, marks the
     * refresh and dispatches right away.
     */
    fun refresh() {
        updateGeoWatching()
        if (started) {
            delta().markRefreshed(true)
            dispatch()
        }
    }

    /**
     * Removes by list position and drops the map entry of the removed id; an index outside the
     * list throws IndexOutOfBoundsException from ArrayList.
     */
    fun removeRecentAt(index: Int) {
        checkThread()
        val recentId = recentIds.removeAt(index)
        recentById.remove(recentId)
        if (started) delta().markRecentsChanged(true)
    }

    /**
     * The id must have a map entry; a missing one makes the cast throw instead of returning false.
     */
    fun isRecentFavorite(id: String?): Boolean {
        checkThread()
        val recent = recentById.get(id) as RecentLocation
        return recent.isFavorite()
    }

    // Home is pinned to a fixed location id
    fun hasFixedHome(): Boolean {
        return fixedHomeId != null
    }

    /**
     * Needs both the feature flag and the permission flag.
     */
    fun isGeoAvailable(): Boolean {
        checkThread()
        return FeatureFlags.isGeoLocationAvailable() && FeatureFlags.isLocationPermitted
    }

    /** The user may search for a place by hand (the help's "Location is wrong" page); nothing turns it off (README). */
    fun isManualSearchAllowed(): Boolean = true

    /**
     * Geo location is available and turned on.
     */
    fun isGeoActive(): Boolean {
        checkThread()
        return isGeoAvailable() && isGeoOn()
    }

    /**
     * Whether geo location is turned on.
     */
    fun isGeoOn(): Boolean {
        checkThread()
        return geoLocationOn
    }

    /**
     * GPS position locator has some result.
     */
    fun hasGpsLocation(): Boolean {
        // True only when geo is available and on and the locator already holds an id; the id need
        // not be in LocationRepository.
        return isGeoActive() && gpsLocator.locationId != null
    }

    fun isIpTaskRunning(): Boolean {
        checkThread()
        return ipDetectTask?.isRunning ?: false
    }

    fun isStarted(): Boolean {
        return started
    }

    /**
     * Points the GPS locator at the built-in default id and at that id's server coordinates from
     * LocationRepository, which must hold it. Geo is then turned off and the fixed home cleared,
     * so "#home" now resolves through the IP location or the default. The selection switches
     * silently to "#home" and the pending delta is dispatched.
     */
    fun resetToDefaultLocation() {
        val locationId = CityIdResolver.normalize("2640729")
        gpsLocator.locationId = locationId
        val position = LocationRepository.requireById(locationId).getServer().earthPosition
        gpsLocator.setCoordinates(position.latitude, position.longitude)
        gpsLocator.flushChanges()
        setGeoLocationOn(false)
        changeFixedHomeId(null)
        switchLocation("#home", true)
        dispatch()
    }

    /**
     * Throws IllegalStateException when resolveCityId gives null, that is, when the resolved id
     * has no info in LocationRepository or its city id is null.
     */
    fun requireLocationId(locationId: String): String {
        val cityId = resolveCityId(locationId)
        checkNotNull(cityId)
        return cityId
    }

    /**
     * Aliases are resolved first, so "#home" gives the city id of the current home.
     */
    fun resolveCityId(locationId2: String?): String? {
        checkThread()
        if (locationId2 == null) return null
        val locationId = resolveId(locationId2)
        val info = LocationRepository.findById(locationId)
        return info?.getCityId()
    }

    fun getHomeId(): String {
        checkThread()
        val id = resolveId("#home")
        checkNotNull(id)
        return id
    }

    /**
     * Returns null only for null input. "auto" comes back unchanged, and any id other than "#home"
     * goes through CityIdResolver.normalize. For "#home" the order is the GPS id while geo is
     * active, then fixedHomeId, then the IP id, then the built-in default.
     */
    fun resolveId(locationId: String?): String? {
        checkThread()

        if (locationId == null) {
            return null
        }

        if (locationId == "auto") {
            return locationId
        }

        if (locationId == "#home") {
            if (isGeoActive()) {
                gpsLocator.locationId?.let {
                    return it
                }
            }

            fixedHomeId?.let {
                return it
            }

            var ipLocationId = ipLocationInfo?.locationId
            // An IP id that a loaded repository does not know is reported and replaced by the
            // default; while the repository is still loading, the IP id is returned unchecked.
            if (ipLocationId != null && !LocationRepository.isLoading() && LocationRepository.findById(ipLocationId) == null) {
                ErrorReporter.warn("locationIpId", ipLocationId)
                ErrorReporter.report(IllegalStateException("Info missing for ip location, default location resolved instead"))
                return CityIdResolver.normalize("2640729")
            }

            if (ipLocationId == null) {
                ipLocationId = CityIdResolver.normalize("2640729")
            }

            return ipLocationId
        }

        return CityIdResolver.normalize(locationId)
    }

    /**
     * Selects "#home" silently first; the fixed home set afterwards decides what that selection
     * resolves to.
     */
    fun setHomeInfo(info: LocationInfo) {
        checkThread()
        val id = info.id
        this.switchLocation("#home", true)
        this.changeFixedHomeId(id)
    }

    /**
     * Compares against the raw id; aliases such as "#home" are not resolved.
     */
    fun containsRecent(id: String?): Boolean {
        checkThread()
        return recentIds.indexOf(id) != -1
    }

    fun getInfo(locationId: String): LocationInfo = LocationRepository.requireById(locationId)

    /** The stored locations changed (a location's landscape): the next apply() tells the listeners. */
    fun invalidate() {
        delta().markLocationChanged(true)
    }

    fun apply() = dispatch()

    /**
     * Has the windows show the selected location's stored landscape ([landscapeId], as the caller
     * resolved it) again: the listeners hear a location change, on the manager's thread. What the
     * flag switches is shown nowhere, so it is not read.
     */
    fun selectLandscape(landscapeId: String, isPreview: Boolean) {
        // The work is posted to the thread controller, so this method itself makes no thread
        // check.
        Clock.threadController().post {
            invalidate()
            apply()
        }
    }

    fun selectLocation(id: String) {
        checkThread()
        switchLocation(id, false)
    }

    /**
     * A repeat of the current selection returns before anything else. A non-silent switch needs an
     * id that resolves to one starting with "gn:", and it adds that id to recents and trims the
     * list; "#home" here is reported, or thrown while AdsState.bannerShown is true. Silent
     * switches only change the selection, which is how "#home" is normally chosen.
     */
    fun switchLocation(id: String, silently: Boolean) {
        checkThread()
        info("LocationManager", "selectLocation: id=${id}, sr=${silently}")
        if (selectedId == id) return

        val resolvedLocationId = resolveId(id)
        if (resolvedLocationId != null && !silently) {
            check(resolvedLocationId.startsWith("gn:")) { "gn missing, id=${resolvedLocationId}" }
            if ("#home" == id) {
                val e = IllegalStateException("Home location not allowed in recents")
                if (AdsState.bannerShown)
                    throw e
                ErrorReporter.report(e)
            }
            addRecentTrimmed(if ("#home" == id) id else resolvedLocationId)
        }
        selectedId = id
        if (started) {
            delta().markSelectionChanged(true)
        }
    }

    /**
     * "#home" is rejected, the resolved id must start with "gn:" and be in recentById, and the
     * flag must actually change. The id is then taken out and put back right after the last
     * favorite, counted after the flip. For example, with [A(fav), B, C], favoriting C gives [A,
     * C, B]; with [A(fav), B(fav), C], unfavoriting A gives [B, A, C].
     */
    fun setFavorite(locationId: String, favorite: Boolean) {
        checkThread()
        info("LocationManager", "setFavorite: ${locationId}, ${favorite}")
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val resolvedId = resolveId(locationId)
        checkNotNull(resolvedId)
        check(resolvedId.startsWith("gn:")) { "gn missing, id=${locationId}" }
        if (resolvedId == "") {
            ErrorReporter.report(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentById.containsKey(resolvedId)) {
            throw RuntimeException("unknown location id: ${resolvedId}")
        }
        val recent = recentById.get(resolvedId)
        checkNotNull(recent)
        check(recent.isFavorite() != favorite){"Location is already in state isFavorite=${favorite}"}
        recent.setFavorite(favorite)
        //re-add with correct order
        recentIds.remove(resolvedId)
        // Walks backwards. After previous() returns the last favorite, nextIndex() is that
        // favorite's index, so the insert goes one past it, or to 0 when there is no favorite.
        val iterator = recentIds.listIterator(recentIds.size)
        var favUpperIndex = -1
        while (iterator.hasPrevious()) {
            val id: String = iterator.previous()
            val recent: RecentLocation? = recentById.get(id)
            val isFav = recent?.isFavorite() ?: false
            if (isFav) {
                favUpperIndex = iterator.nextIndex()
                break
            }
        }

        val insertPos = if (favUpperIndex >= 0) favUpperIndex + 1 else 0
        val added2 = recentIds.contains(locationId)
        check(if (AdsState.bannerShown) !added2 else true) { "Duplicate location ${locationId}" }
        if (!added2) {
            recentIds.add(insertPos, resolvedId)
        }

        if (started) {
            delta().markRecentsChanged(true)
        }
    }

    enum class LocationAddState {
        UNDEF,
        GLOBAL_ADDED,
        LOCALE_ADDED
    }

    var addedState = LocationAddState.UNDEF

    /**
     * Replacing one non-null fixed home with another pushes the old id into recents and marks a
     * home change. Clearing it is reported unless homeWatcher is restoring. Once started, the
     * first non-null value after null fires homeSignal with the new id, and every real change
     * marks geo as changed.
     */
    fun changeFixedHomeId(r: String?) {
        checkThread()
        if (fixedHomeId == r) {
            return
        }
        if (r == null && !homeWatcher.isRestoring()) {
            ErrorReporter.report(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
        }
        val value = fixedHomeId
        fixedHomeId = r
        if (r != null && value != null) {
            addRecent(value)
            if (started) {
                delta().markHomeChanged(true)
            }
        }

        if (started) {
            if (value == null && r != null) {
                homeSignal.dispatch(r)
            }

            delta().markGeoChanged(true)
        }
    }

    /**
     * An unchanged value returns early; before start() only the flag is stored, and start() syncs
     * the watching later.
     */
    fun setGeoLocationOn(geoOn: Boolean) {
        checkThread()
        if (geoLocationOn == geoOn) return
        geoLocationOn = geoOn
        if (started) {
            delta().markGeoChanged(true)
            updateGeoWatching()
        }
    }

    /**
     * A non-null info is marked loaded. If its server entry has a city, that city must already be
     * in LocationRepository or this throws before the fixed home changes; then info.id becomes the
     * fixed home. In every case the selection then switches silently to "#home".
     */
    fun applyInfo(locInfo: LocationInfo?) {
        checkThread()
        if (locInfo != null) {
            locInfo.markLoaded(true)
            val id = locInfo.id
            val home = locInfo.getServer()
            if (home.hasCity()) {
                val s = home.cityId
                checkNotNull(s)
                val info = LocationRepository.findById(s)
                if (info == null) {
                    throw IllegalStateException("${home.cityId} not found in LocationInfoCache")
                }
            }

            changeFixedHomeId(id)
        }

        switchLocation("#home", true)
    }


    //<editor-fold desc="locations observability">

    private fun trimRecents() {
        checkThread()
        while (recentIds.size > 70) {
            val id = recentIds[recentIds.size - 1]
            val recent = recentById[id] as RecentLocation
            if (recent.isFavorite())
                break

            recentIds.removeAt(recentIds.size - 1)
            recentById.remove(id)
            check(if (AdsState.bannerShown) !recentIds.contains(id) else true) { "Duplicate location id ${id}" }
            info("LocationManager", "removeOldRecents: removing ${id}")
        }
    }

    /**
     * Works like addRecent, but the caller picks the slot: a favorite id is left alone, and any
     * other known id is taken out first. A position at or before the last favorite moves just past
     * it, and one beyond the last index appends. For example, with [A(fav), B(fav), C, D],
     * position 0 becomes 2 and position 9 appends.
     */
    fun addRecentAt(position: Int, id: String) {
        info("LocationManager", "addRecent: pos=${position}, ${id}")
        checkThread()
        validateLocationId(id)
        val containsKey = recentById.containsKey(id)
        if (containsKey) {
            val recent = recentById.get(id)
            checkNotNull(recent)
            val current = recent
            if (current.isFavorite()) return

            recentIds.remove(id)  //strip current entry
        }

        //insert after the last favorite
        //if no favorites insert at pos
        val iterator = recentIds.listIterator(recentIds.size)

        var favUpperIndex = -1
        while (iterator.hasPrevious()) {
            val recentId = iterator.previous()
            val recentLoc = recentById.get(recentId)
            val isFav = recentLoc?.isFavorite() ?: false

            if (isFav) {
                favUpperIndex = iterator.nextIndex()
                break
            }
        }

        val validPos = if (position <= favUpperIndex) (favUpperIndex + 1) else position
        var insertPos = validPos
        if (insertPos > recentIds.size - 1) {
            insertPos = -1 //append at the end
        }

        check(if (AdsState.bannerShown) !recentIds.contains(id) else true) { "Duplicate location id=${id}" }
        info("LocationManager", "addRecent: inserting to pos=$insertPos")
        if(!recentIds.contains(id)){
            if (insertPos < 0) {
                recentIds.add(id)
            }
            else {
                recentIds.add(insertPos, id)
            }
        }

        if (!containsKey) {
            recentById.put(id, RecentLocation())
        }

        check(if (AdsState.bannerShown) ((recentIds.contains(id) && recentById.containsKey(id))) else true) { "Inconsistent recent location collection state" }
    }



    /**
     * A favorite id stays where it is, a known plain id is taken out and re-added, and a new id
     * gets a non-favorite map entry. It goes right after the last favorite, or to index 0 if there
     * is none: with [A(fav), B(fav), C, D], adding E gives [A, B, E, C, D]. The id must start with
     * "gn:".
     */
    fun addRecent(id: String) {
        checkThread()
        info("LocationManager", "addRecent: ${id}")
        validateLocationId(id)
        val containsKey = recentById.containsKey(id)
        if (containsKey) {
            val recent = recentById.get(id)
            checkNotNull(recent)
            val current = recent
            if (current.isFavorite()) return

            recentIds.remove(id)  //strip current entry
        }

        //insert right after the last favorite
        //if no favorites insert at the top
        val iterator = recentIds.listIterator(recentIds.size)
        var favUpperIndex = -1
        while (iterator.hasPrevious()) {
            val recentId = iterator.previous()
            val recentLoc = recentById.get(recentId)
            val isFav = recentLoc?.isFavorite() ?: false
            if (isFav) {
                favUpperIndex = iterator.nextIndex()
                break
            }
        }

        val insertPos = if (favUpperIndex >= 0) favUpperIndex + 1 else 0
        check(if (AdsState.bannerShown) !recentIds.contains(id) else true) { "Duplicate location id=${id}" }
        if(!recentIds.contains(id)){
            recentIds.add(insertPos, id)
        }

        if (!containsKey) {
            recentById.put(id, RecentLocation())
        }

        check(if (AdsState.bannerShown) ((recentIds.contains(id) && recentById.containsKey(id))) else true) { "Inconsistent recent location collection state" }

        if (started) {
            delta().markRecentsChanged(true)
        }
    }

    /**
     * "#home" is never stored: it is reported, or thrown while AdsState.bannerShown is true. Other
     * ids go through addRecent and then the cap in trimRecents.
     */
    fun addRecentTrimmed(id: String) {
        checkThread()
        if ("#home" == id) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (AdsState.bannerShown)
                throw e
            ErrorReporter.report(e)
        } else {
            addRecent(id)
            trimRecents()
        }
    }

    /**
     * Loads in bulk into empty collections only, and throws if either one already holds anything.
     * Each new id is appended in the given order with the same favorite flag, and repeats are
     * skipped. The delta is marked whether or not start() has run.
     */
    fun addRecents(recents: MutableList<String>, isFavorites: Boolean) {
        checkThread()
        info("LocationManager", "addRecents: ${recents.size}")

        check(recentIds.isEmpty() && recentById.isEmpty()) { "Recents NOT empty" }

        for (id in recents) {
            if (recentIds.contains(id)) {
                check(if (AdsState.bannerShown) !recentIds.contains(id) else true) { "Duplicate location ${id}" }
                continue
            }

            if (recentById.get(id) != null) {
                ErrorReporter.warn("id", id)
                ErrorReporter.report(IllegalStateException("Location is already added"))
                continue
            }

            recentIds.add(id)
            val recent = RecentLocation(isFavorites)
            recentById.put(id, recent)
        }

        if (recents.isNotEmpty()) delta().markRecentsChanged(true)
    }

    /**
     * Only asks tasks to revalidate. validate() is what sends the delta, and it does nothing while
     * LocationRepository is loading, so marks made then wait for a later dispatch.
     */
    fun dispatch() {
        tasks.invalidate()
    }

    /**
     * Sets the started flag, then in order has the geo watcher remember the current location,
     * syncs the listeners with the geo flags, starts the refresh timer and fires dataSignal with
     * null.
     */
    fun start() {
        started = true
        checkThread()
        geoWatcher.rememberCurrentLocation()
        updateGeoWatching()
        refreshTimer.start()
        dataSignal.dispatch(null)
    }

    /**
     * Throws when an IP location is already known. The request asks for "auto", and the result
     * arrives through ipTaskListener.
     */
    fun startIpDetect(): LocationInfoLoadTask {
        checkThread()
        if (ipLocationInfo != null) {
            throw IllegalStateException("ipLocationInfo is already known")
        }
        val r = LocationInfoRequest("auto")
        r.clientItem = "IpLocationDetectTask"
        val task = LocationInfoLoadTask(r)
        task.setName("IpLocationDetectTask")
        task.onFinishSignal.addListener(ipTaskListener)
        task.start()
        ipDetectTask = task
        return task
    }

    /**
     * A cancelled or failed task returns early, leaving the listener and ipDetectTask in place. On
     * success the listener detaches, the task slot clears and ipLocationInfo takes the server
     * location's id, which makes startIpDetect refuse later runs. homeSignal then fires with the
     * info's own id, and the home change is marked and dispatched.
     */
    private val ipTaskListener: ChangeListener<TaskResult> = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            checkThread()
            val e = value.task
            val task = e as LocationInfoLoadTask
            if (task.isCancelled) {
                return
            }

            if (task.error != null) {
                severe("ipLocationDetect task error...\n${task.error}")
                return
            }
            task.onFinishSignal.removeListener(this)
            ipDetectTask = null
            val info = task.locationInfo
            checkNotNull(info)
            val h = LocationIdHolder()
            val location = info.getServer()
            h.locationId = location.id
            ipLocationInfo = h
            info("ip location detected...\n${info}")
            homeSignal.dispatch(info.id)
            info.markLoaded(true)
            info.apply()
            notifyChanged()
            dispatch()
        }
    }

    /**
     * Empties both collections without a started check; the home-change mark is skipped while
     * LocationRepository is loading, and nothing is dispatched here.
     */
    fun clearRecents() {
        checkThread()
        recentIds.clear()
        recentById.clear()
        if (!LocationRepository.isLoading()) {
            notifyChanged()
        }
    }

    /**
     * Adds or removes geoWatchListener and gpsListener, and requests or releases monitoring, only
     * when isGeoActive() differs from geoWatching, so this method never attaches the listeners
     * twice.
     */
    fun updateGeoWatching() {
        checkThread()
        val active = isGeoActive()
        info("LocationManager.updateGeoLocationWatching(), ${active}, isGeoLocationAvailable=${isGeoAvailable()}, isGeoLocationOn=${isGeoOn()}")
        if (geoWatching == active) return

        geoWatching = active
        val gpsLocationMonitor_ = this.geoWatcher
        if (active) {
            gpsLocationMonitor_.changeEvent.addListener(geoWatchListener)
            gpsLocator.onChange.addListener(gpsListener)
            gpsLocationMonitor_.requestMonitoring()
        } else {
            gpsLocationMonitor_.changeEvent.removeListener(geoWatchListener)
            gpsLocator.onChange.removeListener(gpsListener)
            gpsLocationMonitor_.releaseMonitoring()
        }
    }

    fun getGpsLocationId(): String? {
        checkThread()
        return gpsLocator.locationId
    }

    /**
     * Only marks; nothing dispatches from here, so the change goes out with the next dispatch().
     */
    private val gpsListener: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            delta().markGeoChanged(true)
        }
    }

    //</editor-fold>

    //<editor-fold desc="Location changes tracking">

    var updater: LocationManagerLoadTask? = LocationManagerLoadTask(this)

    /**
     * Holds only the favorite flag; a new entry is a plain recent unless it is built with true.
     */
    class RecentLocation(private var favorite: Boolean = false) {
        fun isFavorite(): Boolean {
            return favorite
        }

        fun setFavorite(value: Boolean) {
            favorite = value
        }
    }

    var recentsPolicy: RecentsPolicy = SimpleLocationDownloadQueue()

    /**
     * Returns the one pending delta, creating it on first use after each validate. Every call also
     * asks homeWatcher for a full save, even when nothing new gets marked.
     */
    fun delta(): LocationDelta {
        tasks.checkThread()
        checkThread()
        val delta = this.pendingDelta ?: run {
            val delta = LocationDelta()
            this.pendingDelta = delta
            return@run delta
        }
        homeWatcher.markFullSaveRequested()
        return delta
    }

    /**
     * Does nothing while LocationRepository is loading, which leaves the delta pending. For a
     * delta with changes, it first stores the home's country code, and "#home" must resolve to a
     * stored location or this throws. The pending slot is cleared before changeSignal fires, so a
     * listener that calls delta() starts a new one.
     */
    private fun validate() {
        checkThread()
        if (LocationRepository.isLoading()){
            return
        }
        val delta = pendingDelta
        if (delta != null) {
            if (delta.hasChanges()) {
                val locationId = getHomeId()
                val info = LocationRepository.findById(locationId)
                info ?: throw IllegalStateException("Home info missing")
                AppPreferences.setLastHomeCountryCode(info.countryId)
            }

            pendingDelta = null
            val event = DeltaEvent(Event.defaultType(), delta)
            changeSignal.dispatch(event)
        }
    }

    /**
     * Throws for any id without the "gn:" prefix.
     */
    private fun validateLocationId(locationId: String) {
        if (!locationId.startsWith("gn:")){
            throw IllegalStateException("gn missing, id=${locationId}")
        }
        if (locationId == "") {
            val e = IllegalStateException("locationId can't be null or empty")
            if (AdsState.bannerShown) {
                throw e
            } else {
                ErrorReporter.report(e)
            }
            return
        }
    }

    /**
     * The single thread rule for the class; which thread it expects is up to
     * Clock.threadController().
     */
    private fun checkThread() {
        Clock.threadController().checkThread()
    }

    //</editor-fold>

    companion object CoordinateFormat {
        /**
         * NaN yields null; other values are formatted by Clock.format with five decimals, and
         * formatAltitude uses one.
         */
        fun formatCoordinate(v: Double): String? {
            if (v.isNaN()) return null
            return Clock.format(v, "%.5f")
        }

        fun formatAltitude(v: Double): String? {
            if (v.isNaN()) return null
            return Clock.format(v, "%.1f")
        }

        fun formatLatitude(v: Double): String? {
            return LocationManager2.formatCoordinate(v % 90)
        }

        fun formatLongitude(v: Double): String? {
            return LocationManager2.formatCoordinate(v % 180)
        }
    }
}

/** The location manager under its other name. */
typealias LocationManager = LocationManager2
