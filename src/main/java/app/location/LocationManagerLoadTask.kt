/*
 * Loads the stored locations at startup as a task. doInit adds a DbLoadTask child, which reads a
 * stored JSON object and per-location JSON rows inside a database transaction. When it finishes,
 * onDbLoadFinish rebuilds the repository from those rows, linking each location to its city and
 * restoring home watcher state. A failed load either rethrows or resets home, depending on
 * AdsState.bannerShown. The Oxford entry is then ensured, demo locations are seeded when nothing
 * was loaded, listeners are dispatched, and a running home write queue is chained as a child.
 * Throughout, the manager's updater field points at this task, from doInit until doAfterFinish.
 */
package app.location

import app.database.DbProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import report.ErrorReporter
import app.util.AdsState
import app.util.Clock
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import util.json.JsonUtils
import rs.core.p
import rs.core.severe
import rs.core.task.LoadTask
import rs.core.task.ReloadTask
import rs.core.task.TaskEvent
import rs.core.task.TaskWrapper

/**
 * Reads and writes LocationRepository and several LocationManager2 members, so it expects to be
 * the single loader running for that manager while it is its updater.
 */
class LocationManagerLoadTask(private val locationManager: LocationManager2) : LoadTask() {

    /**
     * Set in onDbLoadFinish right after linking and failure handling, before Oxford or demo
     * entries are added. True means no loaded location reached the repository, either because none
     * were stored or all were skipped.
     */
    private var dbEmpty = false

    /**
     * Seeds a first-run set of demo locations and marks the manager's add state as GLOBAL_ADDED.
     * Only onDbLoadFinish calls it, and only when dbEmpty is true.
     */
    private fun addDefaultLocations() {
        p("addDefaultLocations()")
        locationManager.addedState = LocationManager2.LocationAddState.GLOBAL_ADDED
        val list = ArrayList<String>()
        val json = """{
		"location" :[
		{
         "landscape": "com.yowindow.town",
		  "demo": "true",
         "server": {
             "id": "gn:3067696",
             "name": "Prague",
             "path": "3077311/3067695/3067696",
             "latitude": "50.09",
             "longitude": "14.42",
             "e_time_zone": "2:00",
             "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
             "icao_id": "LKKB",
             "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
            }
        },
        {
		     "demo": "true",
            "server": {
"icao_distance": "1.82548",
"id": "5128581",
"latitude": "40.71",
"longitude": "-74.01",
"season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
"p": "8175133",
"e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
"elevation": "57",
"e_time_zone": "-5:00",
"path": "6252001/5128638/5128581",
"landscapes": {
"l": [
{
"id": "640",
"name": "Empire State Building",
"v": "9",
"geoname_id": "5128581"
},
{
"id": "150",
"name": "Liberty Statue",
"geoname_id": "5128581"
},
{
"id": "203",
"name": "Lower Manhattan",
"geoname_id": "5128581"
},
{
"geoname_id": "5128581",
"name": "New York skyline",
"id": "204"
},
{
"id": "210",
"name": "Brooklyn Bridge",
"geoname_id": "5128581"
},
{
"id": "147",
"name": "Chrysler Building",
"geoname_id": "5128581"
}
]
},
"country_name": "United States",
"icao_name": "MANHATTAN/DWNTWN",
"name": "New York",
"icao_id": "KJRB"
}
		  },
         {
             "landscape": "com.yowindow.valley",
		      "demo": "true",
             "server": {
                 "id": "gn:2775220",
                 "name": "Innsbruck",
                 "path": "2782113/2763586/2775220",
                 "latitude": "47.26",
                 "longitude": "11.39",
                 "e_time_zone": "2:00",
                 "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                 "icao_id": "LOWI",
                 "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                 "currentProviderId": "metar",
                 "forecastProviderId": "yrno"
             }
         },


        {
            "landscape": "com.yowindow.oriental",
		     "demo": "true",
		    "server": {
                "id": "gn:1850147",
                "name": "Tokyo",
                "path": "1861060/1850144/1850147",
                "latitude": "35.61",
                "longitude": "139.58",
                "e_time_zone": "9:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "RJTT",
                "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
            }
        },
        {
            "landscape": "com.yowindow.seaside",
		     "demo": "true",
		    "server": {
                "id": "gn:5368361",
                "name": "Los Angeles",
                "path": "6252001/5332921/5368361",
                "latitude": "34.05",
                "longitude": "-118.24",
                "e_time_zone": "-8:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "KCQT",
                "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
            }
        },
        {
  "demo": "true",
  "server": {
    "id": "2643743",
    "name": "London",
    "path": "2635167/6269131/2643743",
    "latitude": "51.51",
    "longitude": "-0.13",
    "p": "7556900",
    "elevation": "25",
    "country_name": "United Kingdom",
    "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
    "e_time_zone": "01:00",
    "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
    "feature_code": "PPLC",
    "icao_id": "EGRB",
    "landscapes": {
        "l": [
        {
            "id": "1717",
                "v": "2",
            "name": "Shard and Bridge Tower",
            "geoname_id": "2643743"
        },
        {
            "id": "558",
                "geoname_id": "2643743",
            "v": "3",
            "name": "Parliament"
        },
        {
            "name": "Saint Paul Cathedral",
                "v": "3",
            "geoname_id": "2643743",
            "id": "504"
        },
        {
            "geoname_id": "2643743",
                "v": "2",
            "name": "Ayuntamiento",
            "id": "1852"
        },
        {
            "id": "506",
                "geoname_id": "2643743",
            "name": "Tower Bridge",
            "v": "3"
        },
        {
            "id": "505",
                "geoname_id": "2643743",
            "v": "2",
            "name": "Tower"
        },
        {
            "v": "2",
                "name": "London skyline",
            "geoname_id": "2643743",
            "id": "502"
        },
        {
            "geoname_id": "2643743",
                "name": "Buckingham Palace",
            "v": "2",
            "id": "501"
        },
        {
            "id": "1851",
                "name": "North Bank",
            "v": "2",
            "geoname_id": "2643743"
        },
        {
            "name": "The Shard 2",
                "geoname_id": "2643743",
            "id": "2223"
        }
]
    }
    }
    }
]
       }"""
        // Each element of the "location" array is read into a fresh LocationInfo with a null
        // argument. Its id is then recorded, so the recents list follows array order: Prague, New
        // York, Innsbruck, Tokyo, Los Angeles, London.
        for (it in JsonUtils.getArray(Json.parseToJsonElement(json).jsonObject, "location")) {
            val locationInfo = LocationInfo(null)
            locationInfo.readJson(it)
            list.add(locationInfo.id)
            LocationRepository.add(locationInfo)
        }
        // Recents are added only after every entry is already in the repository, so each id passed
        // here resolves to a stored info.
        locationManager.addRecents(list, false)
    }

    /**
     * Copies each loaded info into an insertion-ordered map, sets its thread controller, attaches
     * its city parent and puts it into the repository. The repository therefore receives the
     * copy() results, not the objects held in DbLoadTask.locations, which that task clears in its
     * doAfterFinish.
     */
    private fun linkCities(cityInfos: HashMap<String, LocationInfo>) {
        Clock.threadController().poll()

        // work on copies of the loaded infos
        val locationMap = LinkedHashMap<String, LocationInfo>()
        for (entry in cityInfos) {
            locationMap[entry.key] = entry.value.copy()
        }

        // Parent lookup order is the repository first, then the other loaded copies. Example:
        // entry "a" has cityId "c", and the repository lacks "c" while locationMap has it. "c" is
        // added to the repository and set as a's parent. When the loop later reaches "c" itself,
        // findById finds it and it is not added twice.
        for (entry in locationMap) {
            val id = entry.key
            val locationInfo = entry.value
            locationInfo.threadController = Clock.threadController()
            val server = locationInfo.getServer()
            if (server.hasCity()) {
                // checkNotNull throws IllegalStateException if hasCity() is true but cityId is
                // null. The normalized id is used for both the repository lookup and the
                // locationMap key lookup.
                val cityId = CityIdResolver.normalize(checkNotNull(server.cityId))
                var parent = LocationRepository.findById(cityId)
                parent?.threadController = Clock.threadController()
                if (parent == null) {
                    // city is not in the repository yet, look among the loaded infos
                    parent = locationMap[cityId]
                    if (parent == null) {
                        // city is missing among the loaded infos too, skip this entry
                        ErrorReporter.putString("id", id)
                        // Context keys are put before reportException so the report carries the
                        // orphan id, its city id and how many infos were loaded.
                        ErrorReporter.putString("cityId", cityId)
                        ErrorReporter.put("locationMap.size", locationMap.size)
                        ErrorReporter.reportException(IllegalStateException("cityInfo missing"))
                        // This skips only this entry; linking goes on with the remaining entries.
                        continue
                    }
                    LocationRepository.add(parent)
                }
                locationInfo.setParent(parent)
            }
            // An entry may already be present because an earlier entry pulled it in as its parent,
            // so it is only added when absent.
            if (LocationRepository.findById(id) == null) {
                LocationRepository.add(locationInfo)
            }
        }
    }

    /**
     * Idempotent: returns early if the Oxford id is already in the repository. Unlike the demo
     * list, a false result from readJson throws here, which aborts onDbLoadFinish before dispatch.
     */
    private fun addOxfordLocation() {
        if (LocationRepository.findById("gn:2640729") != null) {
            // oxford already defined
            return
        }
        val json = Json.parseToJsonElement(("""        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }""")).jsonObject
        val oxfordInfo = LocationInfo(null)
        if (oxfordInfo.readJson(json)) {
            LocationRepository.add(oxfordInfo)
        } else {
            throw RuntimeException("oxford data are broken")
        }
    }

    /**
     * Runs as the DbLoadTask finish callback. Recents and repository are cleared first, so after
     * linking they hold only this load's data.
     */
    private fun onDbLoadFinish(event: TaskEvent) {
        val dbTask = event.task as DbLoadTask
        locationManager.clearRecents()
        LocationRepository.clearAll()
        linkCities(dbTask.locations)
        // Home watcher state is restored only when the landscape group row held JSON; otherwise
        // the watcher keeps its current state.
        dbTask.json?.let { locationManager.homeWatcher.restoreFrom(it) }
        // Computed before addOxfordLocation, so the Oxford entry never counts as loaded data.
        dbEmpty = LocationRepository.getInfosById().isEmpty()
        if (!dbTask.isSuccess()) {
            val e = java.lang.IllegalStateException("LocationManager db load failure")
            // With a banner shown the failure propagates out of the callback. Otherwise it is
            // reported and home is reset, and loading continues with whatever was linked.
            if (AdsState.bannerShown) {
                throw e
            } else {
                severe("Resetting home...")
                ErrorReporter.reportException(e)
                locationManager.resetToDefaultLocation()
            }
        }
        // Cleared after the loaded data is in place, undoing the true set in doInit. Oxford and
        // demo entries are added after this call.
        LocationRepository.setChanged(false)
        addOxfordLocation()
        if (dbEmpty) {
            addDefaultLocations()
        }
        // Checked before setLoaded(true), so markAllChanged runs only when the watcher was already
        // loaded, as on a reload, and not on the first load.
        if (locationManager.homeWatcher.isLoaded()) {
            locationManager.delta().markAllChanged(true)
        }
        locationManager.homeWatcher.setLoaded(true)
        locationManager.dispatch()
        // A write queue that is already running is wrapped and added as a child of this task. A
        // queue that is not running is left alone.
        val storageTask = locationManager.homeWatcher.getWriteQueue()
        if (storageTask.isRunning) {
            add(TaskWrapper(storageTask))
        }
    }

    /**
     * Releases the updater reference that doInit set, after the base class finish handling.
     */
    override fun doAfterFinish() {
        super.doAfterFinish()
        locationManager.updater = null
    }

    override fun doFinish(e: TaskEvent) {
        p("LocationManagerLoadTask.doFinish()")
    }

    /**
     * Order matters: the repository is flagged changed and the updater set before the DB task is
     * added. The finish callback is registered before add so it is in place when the child
     * completes.
     */
    override fun doInit() {
        p("LocationManagerLoadTask.doInit()")
        LocationRepository.setChanged(true)
        locationManager.updater = this
        val task = DbLoadTask()
        task.setOnFinishCallbackFun(::onDbLoadFinish)
        add(task)
    }

    /**
     * Runs on the clock's thread controller. json and locations are its outputs for
     * onDbLoadFinish, and both are emptied in its doAfterFinish.
     */
    class DbLoadTask : ReloadTask(Clock.threadController()) {
        var json: JsonObject? = null
            private set
        val locations = HashMap<String, LocationInfo>()

        override fun doAfterFinish() {
            super.doAfterFinish()
            json = null
            locations.clear()
        }

        /**
         * Reads the "location" landscape group JSON and every location row in one transaction.
         * Rows that LocationInfo.fromJson turns into null are dropped, and a repeated locationId
         * keeps the last row read. Exceptions that escape the transaction are reported by the
         * outer catch and not rethrown.
         */
        override fun doRun() {
            val database = DbProvider.database
            var e: Exception? = null
            try {
                database.transaction {
                    // Registered before the reads so it is in place if they throw. With a captured
                    // exception and a banner shown it rethrows. Otherwise it reports and ends the
                    // task through errorFinish with an RsError.
                    afterRollback {
                        if ((e != null) && AdsState.bannerShown) {
                            throw e!!
                        }
                        ErrorReporter.reportException(IllegalStateException("LocationManager.db transaction error, LocationManager db was not loaded."))
                        this@DbLoadTask.errorFinish(RsError("error", "Error"))
                    }
                    afterCommit {
                    }
                    try {
                        val landscapeGroupQueries = database.landscapeGroupQueries
                        val map = landscapeGroupQueries.get("location").executeAsOneOrNull()
                        val mapJson = map?.json
                        mapJson?.let { json = JsonUtils.parseObject(it) }
                        val locationDao = database.locationQueries
                        for (row in locationDao.selectAllLocations().executeAsList()) {
                            LocationInfo.fromJson(row.json)?.let {
                                locations[row.locationId] = it
                            }
                        }
                    } catch (ex: Exception) {
                        ErrorReporter.put("LocationManger db reading crash", true)
                        ErrorReporter.reportException(ex)
                        // The exception is stored for the rollback handler, then rethrown so the
                        // transaction rolls back.
                        e = ex
                        throw ex
                    }
                }
            } catch (ex: Exception) {
                ErrorReporter.reportException(ex)
            }
        }
    }

}
