/*
 * Keeps the app's LocationInfo objects in one insertion-ordered map and batches their changes. add
 * subscribes to each info's events, so every delta that an info's apply() dispatches is queued and
 * the DelayedValidator is invalidated. When the validator runs, publishChanges hands all queued
 * deltas to changeEvents at once as an InfoDeltas and starts a new list. addedEvents and
 * removedEvents report changes in membership, and most members call ensureSynced before reading
 * shared state.
 */
package app.location

import report.ErrorReporter
import app.cache.NameHasher
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.log
import rs.core.thread.DelayedValidator

object LocationRepository {
    private var scheduled = false
    private var changed = false
    private var changeEvents = EventDispatcher<DeltaEvent>()

    @JvmField
    var addedEvents = EventDispatcher<LocationInfo>()
    @JvmField
    var removedEvents = EventDispatcher<LocationInfo>()

    private val infosById = LinkedHashMap<String, LocationInfo>()

    private val cache = DelayedValidator(::onValidate, "LocationInfoCache", Clock.threadController())

    /**
     * Replaced instead of cleared on publish, so the list held by an InfoDeltas is not changed by
     * deltas that arrive later.
     */
    private var pendingDeltas: MutableList<LocationInfoFlags> = ArrayList()
    private val deltaListener: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            ensureSynced()
            // The cast expects a DeltaEvent carrying LocationInfoFlags, which is what
            // LocationInfo.apply dispatches.
            val delta = (value as DeltaEvent).delta as LocationInfoFlags
            pendingDeltas.add(delta)
            getCache().invalidate()
        }
    }

    init {
        ensureSynced()
    }

    @JvmStatic
    fun publishChanges() {
        ensureSynced()
        val deltas = InfoDeltas(pendingDeltas)
        pendingDeltas = ArrayList()
        changeEvents.dispatch(DeltaEvent("change", deltas))
    }

    private fun ensureSynced() {
        if (!scheduled) return
        Clock.threadController().poll()
    }

    /**
     * Returns every stored key after passing it through CityIdResolver.normalize.
     */
    @JvmStatic
    val ids: Set<String>
        get() {
            ensureSynced()
            val set = HashSet<String>()
            for (key in getInfosById().keys) {
                set.add(CityIdResolver.normalize(key))
            }
            return set
        }

    /** True while the stored locations are being read in (see setChanged). */
    @JvmStatic
    fun isLoading(): Boolean = changed

    /** The info to change: its setters record a delta, and its apply() publishes it. */
    @JvmStatic
    fun edit(info: LocationInfo): LocationInfo = info

    @JvmStatic
    fun requireById(id: String): LocationInfo {
        return checkNotNull(findById(id))
    }

    @JvmStatic
    fun getInfosById(): MutableMap<String, LocationInfo> {
        ensureSynced()
        return infosById
    }

    /**
     * The id is denormalized before the lookup; a null id gives null.
     */
    @JvmStatic
    fun findById(id_: String?): LocationInfo? {
        ensureSynced()
        var id = id_
        id ?: return null
        id = CityIdResolver.denormalize(id)
        return getInfosById().get(id)
    }

    private fun onValidate() {
        publishChanges()
    }

    /**
     * A leading "gn:" is stripped from the key, so the id "gn:123" is stored as "123". A district
     * needs its city to be added first, or the check throws after both ids are logged. An existing
     * key is replaced without a removedEvents dispatch for the old info.
     */
    fun add(info: LocationInfo) {
        ensureSynced()
        val location = info.getServer()
        var locationIdStr: String = info.id
        if (locationIdStr.indexOf("gn:") == 0) {
            locationIdStr = locationIdStr.substring(3)
        }

        if (location.hasCity()) {
            val cityIdStr = CityIdResolver.normalizeId(location.cityId)
            val cityInfo = findById(cityIdStr)
            if (cityInfo == null) {
                val reporter = ErrorReporter.log
                reporter.warn("locationId", info.id)
                reporter.warn("cityId", cityIdStr)
                check(false) { "cityInfo missing" }
            }
        }
        getInfosById()[locationIdStr] = info
        info.events.addListener(deltaListener)
        addedEvents.dispatch(info)
    }

    /**
     * The listener is detached even when the key is not found, while removedEvents fires only for
     * a real removal.
     */
    fun remove(info: LocationInfo) {
        ensureSynced()
        val key = CityIdResolver.denormalize(checkNotNull(info.id))
        info.events.removeListener(deltaListener)
        val removed = getInfosById().remove(key) != null
        log("LocationInfoCache", "remove " + info.id + " success " + removed)
        if (!removed) return
        removedEvents.dispatch(info)
    }

    /**
     * isLoading and isChanged both return this flag.
     */
    fun setChanged(value: Boolean) {
        changed = value
    }

    /**
     * Disposes each info's dispatcher and detaches its parent, then empties the map without any
     * removedEvents dispatch.
     */
    fun clearAll() {
        for (entry in getInfosById().entries) {
            entry.value.events.dispose()
            entry.value.setParent(null)
        }
        getInfosById().clear()
    }

    fun getChangeEvents(): EventDispatcher<DeltaEvent> {
        return changeEvents
    }

    fun getCache(): DelayedValidator {
        return cache
    }

    fun isChanged(): Boolean {
        return changed
    }

    override fun toString(): String {
        ensureSynced()
        var s = ""
        for (entry in getInfosById().entries) {
            val id = CityIdResolver.normalize(entry.key)
            val info = entry.value
            val name = info.getName()
            val hash = NameHasher.hash(info.toString())
            s += """
    $id, $name
    $hash


    """.trimIndent()
        }
        return s
    }

    class InfoDeltas(val infoDeltas: List<LocationInfoFlags>) {
        override fun toString(): String {
            var s = "LocationInfoCache\n"
            for (d in infoDeltas) {
                s += d.toString() + "\n"
            }
            return s
        }
    }
}

typealias LocationInfoCache = LocationRepository
