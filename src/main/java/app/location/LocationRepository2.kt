/*
 * Persists location data: listens to LocationInfoCache add, remove and change events, collects
 * affected ids in pending lists and writes them in one database transaction per LocationWriteTask,
 * plus a settings JSON snapshot when a full save was requested. At most one write runs at a time:
 * requestWrite sets writePending, scheduleWriteIfReady starts a task only after setLoaded(true)
 * and while none runs, and writeFinishListener chains the next task or ends writeQueue. A
 * rolled-back transaction returns its work to the pending state. toJson and restoreFrom share one
 * JSON layout for settings and recent locations.
 */
package app.location

import report.ErrorReporter
import app.util.AdsState
import app.util.Clock
import yo.core.location.DuplicateRecentLocationException
import app.cash.sqldelight.TransactionWithoutReturn as DbTransaction
import app.database.DbProvider
import app.storage.Database
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.event.DataEvent
import rs.core.event.Event
import util.json.JsonUtils
import rs.core.task.ReloadTask
import rs.core.task.Task2
import rs.core.task.TaskQueue
import rs.core.task.TaskResult
import rs.core.thread.DeferredAction
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.p
import rs.core.severe
import kotlin.math.min

class LocationRepository2(private val locationManager: LocationManager2) {

    /**
     * The task currently writing. While it is non-null no new write starts, and every change of it
     * through setWriteTask re-checks whether a pending write can begin.
     */
    private var writeTask: Task2? = null
    /**
     * When true, the next task also stores the full toJson() snapshot; createWriteTask clears it
     * and restorePending sets it again after a failed write.
     */
    private var fullSaveRequested = false
    /**
     * True only while restoreFromJson runs, and readable through isRestoring().
     */
    private var restoring = false
    /**
     * Set when readRecentLocationsJson skips an id that LocationInfoCache does not have; nothing
     * here clears it.
     */
    private var missingInfo = false
    /**
     * Gate for writing: no write is scheduled until this is true, and createWriteTask checks it.
     */
    private var loaded = false
    /**
     * Work has been requested but no task has been started for it yet.
     */
    private var writePending = false
    /**
     * Started by validate when a new task begins, and marked done by the finish listener when no
     * further task follows.
     */
    private val writeQueue = TaskQueue()
    /**
     * Ids whose info must be stored with insertLocation, for new and changed locations alike.
     */
    private var pendingAddedIds = mutableListOf<String>()
    /**
     * Ids to delete. createWriteTask hands this very list to the task as idsToDelete and then
     * assigns a new one, so clearing it instead would empty the task's list.
     */
    private var pendingRemovedIds = mutableListOf<String>()
    /**
     * scheduleWriteIfReady triggers writes through this action instead of calling validate()
     * directly.
     */
    private val validateTask = DeferredAction(::validate, "LocationRepository.validate")

    /**
     * Runs when the current write task finishes: it either chains a new task for ids queued
     * meanwhile or clears writeTask and ends the writeQueue chain.
     */
    private val writeFinishListener: ChangeListener<TaskResult> = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            checkThread()
            val t = writeTask ?: error("currentWriteTask is null")
            p("LocationRepository", "LocationRepository.onWriteTaskFinish()")
            // Each task gets this listener in createWriteTask, so it is detached from the finished
            // task here.
            t.onFinishSignal.remove(this)
            if (t is LocationWriteTask && t.failed) {
                // A rolled-back transaction puts its ids and its full-save flag back into the
                // pending state.
                t.restorePending()
            }
            // Ids queued while the finished task was running are written by a fresh task at once
            // rather than waiting for another requestWrite. Only pendingAddedIds is checked here,
            // so removals or a full save queued alone, or the work of a failed write, wait for the
            // next requestWrite.
            if (pendingAddedIds.isNotEmpty() && !(t is LocationWriteTask && t.failed)) {
                p("LocationRepository", "restarting write task ...")
                val task = createWriteTask()
                if (task != null) {
                    pendingAddedIds = mutableListOf()
                    setWriteTask(task)
                    task.start()
                }
            } else {
                // Clearing writeTask re-runs scheduleWriteIfReady: if a requestWrite came in while
                // the task ran, writePending is still true and a new write is triggered here.
                setWriteTask(null)
                writeQueue.done()
            }
        }
    }

    /**
     * Subscribes to LocationInfoCache. Add and remove events that arrive while the cache is
     * loading are ignored, so loading itself queues no writes, whereas a change event during
     * loading is treated as an error.
     */
    init {
        checkThread()
        LocationInfoCache.addedEvents.add(object : ChangeListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isLoading()) return
                onLocationCreated(value)
            }
        })
        LocationInfoCache.removedEvents.add(object : ChangeListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isLoading()) return
                onLocationRemoved(value)
            }
        })
        LocationInfoCache.getChangeEvents().add(object : ChangeListener<Event> {
            override fun onEvent(value: Event) {
                if (LocationInfoCache.isLoading()) {
                    error("Unexpected onChange while LocationInfoCache is still loading")
                }
                // The delta is expected to be a LocationRepository.InfoDeltas; each changed id is
                // looked up again and queued for insertion.
                val delta = (value as DataEvent).delta as LocationRepository.InfoDeltas
                val changedItems = delta.infoDeltas
                for (a in changedItems) {
                    onLocationChanged(LocationInfoCache.requireById(a.id))
                }
            }
        })
    }

    /**
     * Queues an id for insertion at most once, then asks for a write.
     */
    private fun addPendingAdded(locationId: String) {
        if (!pendingAddedIds.contains(locationId)) {
            pendingAddedIds.add(locationId)
        }
        requestWrite()
    }

    /**
     * Setting the same value does nothing; a real change re-checks scheduling.
     */
    private fun setWriteTask(value: Task2?) {
        if (writeTask == value) return
        writeTask = value
        scheduleWriteIfReady()
    }

    private fun setWritePending(value: Boolean) {
        if (writePending == value) return
        writePending = value
        scheduleWriteIfReady()
    }

    /**
     * Starts a write only when work is pending, setLoaded(true) has been called and no task is
     * running. writePending is cleared first; that nested setWritePending call re-enters here but
     * returns at once, because writePending is now false.
     */
    private fun scheduleWriteIfReady() {
        if (writePending && loaded && writeTask == null) {
            setWritePending(false)
            validateTask.validate()
        }
    }

    /**
     * Builds and starts a task from the pending lists. If a task is already running, the request
     * is turned back into writePending so it runs once that task finishes; if nothing is pending,
     * createWriteTask returns null and nothing starts.
     */
    private fun validate() {
        checkThread()
        if (writeTask != null) {
            severe("LocationRepository, before write task start. One more save required")
            setWritePending(true)
            return
        }
        val task = createWriteTask()
        if (task != null) {
            writeQueue.isRestartAllowed = true
            writeQueue.start()
            setWriteTask(task as Task2)
            task.start()
        }
    }

    /**
     * Fills the top-level settings object. geoLocation is always written, ipLocation only when
     * LocationManager2 has one, and visitedLocations only when geoWatcher wrote at least one
     * entry; restoreFromJson reads the same keys.
     */
    private fun writeGeneralJson(result: MutableMap<String, JsonElement>) {
        checkThread()
        JsonUtils.putBoolean(result, "geoLocationEnabled", locationManager.isGeoOn(), false)
        JsonUtils.putString(result, "homeLocationId", locationManager.fixedHomeId)
        JsonUtils.putString(result, "selectedId", locationManager.selectedId)
        val geoObj = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
        locationManager.gpsLocator.writeJson(geoObj)
        result["geoLocation"] = kotlinx.serialization.json.JsonObject(geoObj)
        val ipLocation = locationManager.ipLocationInfo
        if (ipLocation != null) {
            val ipObj = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
            ipLocation.writeToMap(ipObj)
            result["ipLocation"] = kotlinx.serialization.json.JsonObject(ipObj)
        }
        val visitedArray = mutableListOf<kotlinx.serialization.json.JsonElement>()
        locationManager.geoWatcher.writeVisitedLocations(visitedArray)
        if (visitedArray.isNotEmpty()) {
            result["visitedLocations"] = kotlinx.serialization.json.JsonArray(visitedArray)
        }
    }

    /**
     * Writes recentIds in order as objects holding id and, for favorites only, isFavorite true;
     * readRecentLocationsJson treats a missing isFavorite as false.
     */
    private fun writeRecentLocationsJson(result: MutableMap<String, JsonElement>) {
        p("LocationManager", "writeRecentLocationsJson: ${locationManager.recentIds.size}")
        val array = mutableListOf<kotlinx.serialization.json.JsonElement>()
        result["location"] = kotlinx.serialization.json.JsonArray(array)

        val ids = mutableListOf<String>()
        // favoriteIndex tracks the last favorite seen and notFavoriteIndex the first non-favorite,
        // so a favorite after a non-favorite breaks the favorites-first order. Example: [A fav, B,
        // C fav] gives 2 > 1 at C.
        var notFavoriteIndex = -1
        var favoriteIndex = -1
        val n = locationManager.recentIds.size
        for (i in 0 until n) {
            val id = locationManager.recentIds[i]
            val recent = locationManager.recentById[id] ?: error("recent is null 2")
            val obj = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
            JsonUtils.putString(obj, "id", id)
            val isFavorite = recent.isFavorite()
            if (isFavorite) {
                favoriteIndex = i
            } else {
                if (notFavoriteIndex == -1) {
                    notFavoriteIndex = i
                }
            }
            if (favoriteIndex != -1 && notFavoriteIndex != -1) {
                // With MpLogger.rd set the bad order throws; otherwise it is reported and writing
                // goes on.
                if (MpLogger.rd && favoriteIndex >= notFavoriteIndex) {
                    error("Recent locations must be located below favorites")
                }
                if (favoriteIndex > notFavoriteIndex) {
                    ErrorReporter.setExtra("f_r", favoriteIndex.toString() + ", " + notFavoriteIndex.toString())
                    ErrorReporter.reportException(RuntimeException("Recent locations must be located below favorites"))
                }
            }
            if (isFavorite) {
                JsonUtils.putBoolean(obj, "isFavorite", true, false)
            }
            // Duplicate ids are checked only when AdsState.debugEnabled is set.
            if (AdsState.debugEnabled) {
                if (ids.contains(id)) error("Duplicate location " + id)
                ids.add(id)
            }
            val jo = kotlinx.serialization.json.JsonObject(obj)
            array.add(jo)
        }
    }

    private fun checkThread() {
        Clock.mainThread().assertThread()
    }

    /**
     * Snapshots all pending work into one LocationWriteTask and resets the pending state, or
     * returns null when nothing is pending. Parcels and the settings JSON are built here, so the
     * task writes the values as they are at this moment.
     */
    private fun createWriteTask(): rs.core.task.Task2? {
        check(loaded)
        var needAction = pendingRemovedIds.isNotEmpty()
        var parcelsToSave: MutableList<LocationInfoParcel>? = null
        if (pendingAddedIds.isNotEmpty()) {
            needAction = true
            parcelsToSave = LocationInfoParcel.createParcels(pendingAddedIds)
        }
        var settingsJson: String? = null
        if (fullSaveRequested) {
            needAction = true
            settingsJson = toJson()
        }
        if (!needAction) {
            return null
        }
        val idsToDelete = pendingRemovedIds
        pendingAddedIds = mutableListOf()
        pendingRemovedIds = mutableListOf()
        fullSaveRequested = false
        val task: Task2 = LocationWriteTask(parcelsToSave, idsToDelete, settingsJson)
        task.setName("LocationRepository.write")
        // The shared finish listener is attached per task and detaches itself when it fires.
        task.onFinishSignal.add(writeFinishListener)
        return task
    }

    private fun requestWrite() {
        setWritePending(true)
    }

    /**
     * Appends the id directly, without the duplicate check that addPendingAdded does.
     */
    private fun onLocationCreated(a: LocationInfo) {
        checkThread()
        pendingAddedIds.add(a.id)
        requestWrite()
    }

    private fun onLocationChanged(a: LocationInfo) {
        checkThread()
        p("LocationRepository", "onLocationInfoChanged: ${a.id}")
        addPendingAdded(a.id)
    }

    /**
     * A removal also cancels any pending insert of the same id, see removePendingRemoved.
     */
    private fun onLocationRemoved(a: LocationInfo) {
        checkThread()
        p("LocationRepository", "onLocationInfoRemoved: ${a.id}")
        removePendingRemoved(a.id)
    }

    /**
     * Applies the settings written by writeGeneralJson, with restoring true for the duration.
     * homeLocationId is checked before selectedId because the selectedId fallback uses it.
     */
    private fun restoreFromJson(i: JsonObject?) {
        checkThread()
        if (i == null) return
        restoring = true
        locationManager.setGeoLocationOn(JsonUtils.getBoolean(i, "geoLocationEnabled", false))
        var geoO = JsonUtils.getElement(i, "geoLocation")
        val geoObj = if (geoO != null) geoO.jsonObject else null
        var geoLastO = JsonUtils.getElement(i, "lastGeoLocation")
        val geoLastObj = if (geoLastO != null) geoLastO.jsonObject else null
        // gpsLocator is read and flushed only if geoLocation or lastGeoLocation is present; either
        // one may be null in the call.
        if (geoObj != null || geoLastObj != null) {
            locationManager.gpsLocator.readJson(geoObj, geoLastObj)
            locationManager.gpsLocator.flushChanges()
        }
        var ipO = JsonUtils.getElement(i, "ipLocation")
        val ipObj = if (ipO != null) ipO.jsonObject else null
        if (ipObj != null) {
            val existing = locationManager.ipLocationInfo
            // An existing ipLocationInfo is updated in place; otherwise a new LocationIdHolder is
            // set on the manager before it is filled.
            val holder = if (existing != null) {
                existing
            } else {
                val h = LocationIdHolder()
                locationManager.ipLocationInfo = h
                h
            }
            holder.readFromJson(ipObj)
        }
        var homeId = JsonUtils.getString(i, "homeLocationId")
        if (homeId != null) {
            val info = LocationInfoCache.findById(homeId)
            if (info != null) {
                try {
                    p("locationManager.fixedHomeId="+ locationManager.fixedHomeId + ", homeId="+ homeId)
                } catch (e: DuplicateRecentLocationException) {
                    severe(e)
                    ErrorReporter.reportException(e)
                    homeId = null
                }
            } else {
                // A home id without cached info is dropped, so changeFixedHomeId below gets null.
                severe("home not found in LocationInfoCache, homeId=" + homeId)
                homeId = null
            }
        }
        var sid0 = JsonUtils.getString(i, "selectedId")
        if (sid0 != null) {
            // The lookup uses the resolved id, but the raw stored value is what gets assigned when
            // it is found. If the resolved id is missing, selectedId becomes the checked homeId,
            // or "#home" when there is none.
            val sid = locationManager.resolveId(sid0)
            if (LocationInfoCache.findById(sid) == null)  {
                severe("selectedId not found in LocationInfoCache, resolvedSelectedId=" + sid)
                sid0 = if (homeId != null) homeId else "#home"
            }
            locationManager.selectedId = sid0
        }
        // Called even when homeId is null, and only after selectedId has been set.
        locationManager.changeFixedHomeId(homeId)
        var vo = JsonUtils.getElement(i, "visitedLocations")
        val visitedArray = if (vo != null) vo.jsonArray else null
        // A missing visitedLocations passes null to readVisitedLocations.
        locationManager.geoWatcher.readVisitedLocations(visitedArray)
        restoring = false
    }

    /**
     * Rebuilds recentIds from the stored array, reading at most its first 70 elements: with 100
     * stored, elements 70 to 99 are ignored. Non-object elements, ids absent from
     * LocationInfoCache and ids already in recentById are reported and skipped, and skipped
     * elements still count toward the 70.
     */
    private fun readRecentLocationsJson(i: JsonObject?) {
        checkThread()
        if (i == null) return
        // The location array must be present; this cast has no fallback.
        val array = JsonUtils.getElement(i, "location") as kotlinx.serialization.json.JsonArray
        val count0 = array.size
        val count = min(count0, 70)
        // recentIds gets a fresh list but recentById is not cleared, so an id already in it is
        // treated as a duplicate below.
        locationManager.recentIds = ArrayList()
        var correctlySorted = true
        var notFavoriteIndex = -1
        var favoriteIndex = -1
        for (index in 0 until count) {
            val el = array[index]
            if (el !is kotlinx.serialization.json.JsonObject) {
                ErrorReporter.setExtra("ob", el.toString())
                ErrorReporter.reportException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val obj = el as kotlinx.serialization.json.JsonObject
            // A missing id throws rather than skipping the element.
            val id = JsonUtils.getString(obj, "id") ?: throw NullPointerException("id is null")
            val isFavorite = JsonUtils.getBoolean(obj, "isFavorite", false)
            // Ids are normalized before lookup and storage, and every kept id must then start with
            // gn: or the read throws.
            val fixedId = CityIdResolver.normalize(id)
            val info = LocationInfoCache.findById(fixedId)
            if (info == null) {
                severe("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=" + fixedId)
                ErrorReporter.setExtra("id", fixedId)
                ErrorReporter.reportException(IllegalStateException("info missing, location restore skipped"))
                missingInfo = true
                continue
            }
            if (!fixedId.startsWith("gn:")) error("gn missing, id=" + fixedId)
            if (locationManager.recentById[fixedId] != null) {
                ErrorReporter.setExtra("id", fixedId)
                ErrorReporter.reportException(IllegalStateException("Location is already added"))
                continue
            }
            if (isFavorite) {
                favoriteIndex = index
            } else {
                if (notFavoriteIndex == -1) {
                    notFavoriteIndex = index
                }
            }
            // correctlySorted turns false once both a favorite and a non-favorite have been seen,
            // even in the right order, so any mixed list is re-sorted below.
            if (favoriteIndex != -1 && notFavoriteIndex != -1) {
                if (MpLogger.rd && favoriteIndex >= notFavoriteIndex) {
                    error("Recent locations must be located below favorites")
                }
                if (favoriteIndex > notFavoriteIndex) {
                    ErrorReporter.setExtra("f_r", favoriteIndex.toString() + ", " + notFavoriteIndex.toString())
                    ErrorReporter.reportException(RuntimeException("Recent locations must be located below favorites"))
                }
                correctlySorted = false
            }
            locationManager.recentIds.add(fixedId)
            val r = LocationManager2.RecentLocation(isFavorite)
            locationManager.recentById[fixedId] = r
        }
        // sortWith is stable, so favorites move to the front keeping their relative order, as do
        // the others. Example: [A fav, B, C fav] becomes [A, C, B].
        if (!correctlySorted) {
            val ids = locationManager.recentIds
            if (ids.size <= 1) return
            // Favorites go first
            ids.sortWith(Comparator { a, c -> 
                val r0 = locationManager.recentById[a] ?: error("recent is null")
                val r1 = locationManager.recentById[c] ?: error("recent is null")
                val v0 = (if (r0.isFavorite()) 0 else 1).compareTo(if (r1.isFavorite()) 0 else 1)
                v0
            })
        }
    }

    /**
     * Queues a deletion once and drops any pending insert of the same id. Deletes run before
     * inserts in writeTransaction, so an id removed and then re-created before the write is
     * stored.
     */
    private fun removePendingRemoved(locationId: String) {
        if (!pendingRemovedIds.contains(locationId)) {
            pendingRemovedIds.add(locationId)
        }
        pendingAddedIds.remove(locationId)
        requestWrite()
    }

    /**
     * Setting true lets writes queued while not loaded start.
     */
    fun setLoaded(value: Boolean) {
        if (loaded == value) return
        loaded = value
        scheduleWriteIfReady()
    }

    fun isLoaded(): Boolean = loaded

    fun getLocationManager(): LocationManager2 {
        return locationManager
    }

    fun getWriteQueue(): TaskQueue {
        return writeQueue
    }

    fun hasMissingInfo(): Boolean {
        return missingInfo
    }

    fun isRestoring(): Boolean {
        return restoring
    }

    /**
     * Reads the nested recentLocations object first, then the top-level settings, in the layout
     * toJson produces.
     */
    fun restoreFrom(parent: JsonObject) {
        val recentLoc = JsonUtils.getObject(parent, "recentLocations")
        readRecentLocationsJson(recentLoc)
        restoreFromJson(parent)
    }

    /**
     * The settings JSON itself is built when the task is created, not here.
     */
    fun markFullSaveRequested() {
        fullSaveRequested = true
        requestWrite()
    }

    /**
     * Produces the settings object with recentLocations nested under its key; createWriteTask
     * stores this string in the task.
     */
    fun toJson(): String {
        val general = mutableMapOf<String, JsonElement>()
        writeGeneralJson(general)
        val recent = mutableMapOf<String, JsonElement>()
        writeRecentLocationsJson(recent)
        JsonUtils.putObject(general, "recentLocations", JsonObject(recent))
        return JsonUtils.stringify(JsonObject(general))
    }

    /**
     * Writes one batch in a single database transaction: deletes, then parcel inserts, then the
     * settings row under the key location. Its failed flag tells writeFinishListener whether to
     * restore the batch.
     */
    private inner class LocationWriteTask(
        private val parcelsToSave: MutableList<LocationInfoParcel>?,
        private val idsToDelete: MutableList<String>,
        private val settingsJson: String?
    ) : ReloadTask(Clock.threadController()) {

        override fun doRun() {
            val db = DbProvider.database
            db.transaction { writeTransaction(db, this) }
        }

        private fun writeTransaction(v: Database, transaction: DbTransaction) {
            // A rollback sets failed; a commit calls onTransactionDone.
            transaction.afterRollback {
                onTransactionError()
            }
            transaction.afterCommit {
                onTransactionDone()
            }

            for (id in idsToDelete) {
                v.locationQueries.deleteLocation(id)
            }

            val parcels = parcelsToSave
            if (parcels != null) {
                for (parcel in parcels) {
                    // A failing insert is reported and skipped, and the loop goes on with the
                    // other parcels.
                    try {
                        v.locationQueries.insertLocation(parcel.id, parcel.json)
                    } catch (e: Exception) {
                        ErrorReporter.reportException(e)
                    }
                }
            }

            val settingsJson = settingsJson
            if (settingsJson != null) {
                v.landscapeGroupQueries.insert("location", settingsJson)
            }
        }

        /**
         * Set only by the rollback hook.
         */
        var failed = false

        private fun onTransactionError() {
            failed = true
            ErrorReporter.reportException(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved."))
        }

        // Called on the main thread after the task finishes; puts the unsaved work back in the queue.
        fun restorePending() {
            // Parcels go back to pendingAddedIds unless the id is already pending either way, so a
            // newer add is not doubled and a later removal is not undone.
            parcelsToSave?.forEach {
                if (!pendingAddedIds.contains(it.id) && !pendingRemovedIds.contains(it.id)) pendingAddedIds.add(it.id)
            }
            idsToDelete.forEach { if (!pendingRemovedIds.contains(it)) pendingRemovedIds.add(it) }
            // A failed settings write requests a new full save, which rebuilds the JSON from the
            // current state instead of reusing the old string.
            if (settingsJson != null) fullSaveRequested = true
        }

        private fun onTransactionDone() {
        }
    }

    /**
     * Carries one id and its serialized info into the write task; equality and hashCode use both
     * fields.
     */
    class LocationInfoParcel(val id: String, val json: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LocationInfoParcel) return false
            if (id != other.id) return false
            if (json != other.json) return false
            return true
        }

        override fun hashCode(): Int {
            return id.hashCode() * 31 + json.hashCode()
        }

        override fun toString(): String {
            return "LocationInfoParcel(id=" + id + ", json=" + json + ")"
        }

        companion object {
            /**
             * Each id is looked up with requireById when the task is created, and checkNotNull
             * makes a null toJson() throw IllegalStateException.
             */
            fun createParcels(ids: MutableList<String>): MutableList<LocationInfoParcel> {
                val result = mutableListOf<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfoCache.requireById(id)
                    result.add(LocationInfoParcel(id, checkNotNull(info.toJson())))
                }
                return result
            }
        }
    }
}
