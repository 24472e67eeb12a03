/*
 * Resolves full details for one location and, when it belongs to a city, for that city too, trying
 * LocationRepository, then the local database through LocationInfoDbLoadTask, then a JSON
 * download. Each stage adds a child task whose finish callback starts the next: primary download,
 * handlePrimaryJson, city lookup, handleLocationInfo, an optional city download, then
 * requestUpdatesThenFinish and doFinish. The fields primaryLocationNode, dbLocationInfo and
 * locationNode carry partial results between these callbacks. doFinish merges them into repository
 * entries, links the city as parent and publishes the change.
 */
package app.location

import app.store.CoreModel
import app.util.Clock
import app.util.CacheBuster
import report.ErrorReporter
import i18n.Localizer
import app.http.transfer.IdEncoder
import app.server.ServerUrlConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.event.ChangeListener
import rs.core.info
import rs.core.json.JsonDownloadTask
import util.json.JsonUtils
import rs.core.severe
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.UpdaterTask

class LocationInfoLoadTask(val request: LocationInfoRequest) : LoadTask() {
    var manual: Boolean = false
    var skipDb: Boolean = false
    private var expectedOnDisk: Boolean = false
    var clientItem: String? = null
    private var primaryTask: JsonDownloadTask? = null
    private var cityTask: JsonDownloadTask? = null
    var locationInfo: LocationInfo? = null
        private set
    /**
     * City info found in the repository or database; doFinish uses it as the parent unless a
     * downloaded city node replaces it.
     */
    private var dbLocationInfo: LocationInfo? = null
    /**
     * The "l" object of the primary response; it is set only after its id is validated, and
     * handleLocationInfo and doFinish require it.
     */
    private var primaryLocationNode: JsonObject? = null
    /**
     * The "l" object of the downloaded city response; it is non-null only after a city download
     * succeeded.
     */
    private var locationNode: JsonObject? = null
    private var primaryFinishCalled = false
    var x: Double = Double.NaN
    var y: Float = Float.NaN

    /**
     * Runs for success or cancellation of the primary download; other outcomes are ignored here. A
     * null JSON while this task is not cancelled is reported, then fails the JsonObject test below
     * and ends in errorFinish.
     */
    private val primaryTaskListener = Task2.OnFinishCallback { event ->
        val task = event.task as JsonDownloadTask
        primaryFinishCalled = true
        if (task.isSuccess() || task.isCancelled) {
            if (task.getJson() == null) {
                if (this.isCancelled) return@OnFinishCallback
                ErrorReporter.setContext("task.isCancelled()", task.isCancelled)
                ErrorReporter.setContext("task.getUri()", task.getUrl())
                ErrorReporter.report(
                    IllegalStateException("task.getJson() is null, though task is success")
                )
            }
            val json = task.getJson()
            if (json !is JsonObject) {
                errorFinish(
                    RsError("error", Localizer.translate("Error"), "Not a json object")
                )
                return@OnFinishCallback
            }
            val node = json.jsonObject
            handlePrimaryJson(task, node)
        }
    }

    private val cityTaskListener = object : ChangeListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as JsonDownloadTask
            info("LocationInfoLoadTask.onCityTaskFinish(), success=${task.isSuccess()}, json...\n${task.getJson()}")

            if (task.isCancelled) {
                // A cancelled city download cancels this task unless it is already cancelled; a
                // failed one neither cancels nor finishes it here.
                if (!this@LocationInfoLoadTask.isCancelled) {
                    cancel()
                }
            } else if (task.isSuccess()) {
                val json = task.getJson()
                // A successful download with null JSON reaches onCityNodeLoaded as null and throws
                // there.
                val node = if (json != null) json.jsonObject else null
                onCityNodeLoaded(node)
            }
        }
    }

    init {
        Clock.threadController().checkThread()
        // A missing clientItem is only reported; loading goes on without it.
        if (request.clientItem == null) {
            ErrorReporter.report(IllegalStateException("request.clientItem missing"))
        }
        this.setName("LocationInfoLoadTask")
        this.label = "Loading location details..."
    }

    override fun doInit() {
        info("LocationInfoLoadTask.doInit(), request=${request}, task.name=${this.name}")
        // Only id requests may be served from the repository or database; coordinate requests and
        // skipDb go straight to the download. requireId throws if such a request has no id.
        if (!request.hasCoordinates() && !skipDb) {
            val locationId = request.requireId()
            locationInfo = LocationRepository.findById(locationId)
            // Repository hit: locationInfo is set and no child task is added. A city-bound
            // location must already have its parent, or checkNotNull throws.
            if (locationInfo != null) {
                if (locationInfo!!.getServer().hasCity()) {
                    val cityInfo = locationInfo!!.getParent()
                    checkNotNull(cityInfo)
                }
            } else {
                // Repository miss: the database task runs first, and only its empty result leads
                // to a download.
                val task = LocationInfoDbLoadTask(locationId)
                task.onFinishSignal.add { event ->
                    val dbTask = event.task as LocationInfoDbLoadTask
                    locationInfo = dbTask.locationInfo
                    if (locationInfo != null) {
                        if (locationInfo!!.getServer().hasCity()) {
                            val cityInfo2 = locationInfo!!.getParent()
                            checkNotNull(cityInfo2)
                            // A stored location must point at the exact city revision held as its
                            // parent; a digest mismatch throws IllegalStateException.
                            check(locationInfo!!.getServer().eCityDigest == cityInfo2.getServer().eDigest)
                        }
                    } else if (expectedOnDisk) {
                        ErrorReporter.setContext("locationId", request.id)
                        throw IllegalStateException("LocationInfo not found, but expected on disk")
                    } else {
                        startPrimaryTask()
                    }
                }
                add(task)
            }
        } else {
            startPrimaryTask()
        }
    }

    override fun doAfterFinish() {
        primaryTask = null
        cityTask = null
        locationInfo = null
        primaryLocationNode = null
        locationNode = null
    }

    private fun startPrimaryTask() {
        val url = buildRequestUrl(request, clientItem)
        val task = JsonDownloadTask(url)
        task.setManual(manual)
        task.userCanRetryAfterError = userCanRetryAfterError
        // The primary download uses the single onFinishCallback slot, while the city download adds
        // a listener to onFinishSignal.
        task.onFinishCallback = primaryTaskListener
        add(task)
        primaryTask = task
    }

    private fun handlePrimaryJson(task: JsonDownloadTask, primaryNode: JsonObject?) {
        if (primaryNode == null) {
            throw IllegalStateException("json is null")
        }
        // The response is expected to hold an "l" object such as {"id": ..., "city": ...,
        // "e_city_digest": ...}; a missing "l" or id throws, with the URL attached to the report
        // context.
        val locationNodeNullable = JsonUtils.getObject(primaryNode, "l")
        val id = CityIdResolver.normalizeId(JsonUtils.getString(locationNodeNullable, "id"))
        if (id == null) {
            ErrorReporter.setContext("url", task.getUrl())

            val message = (
                "\n" +
                    "    id is null\n" +
                    "    locationNode...\n" +
                    "    ${JsonUtils.toJsonString(locationNodeNullable)}, " +
                    "json...\n" +
                    "    " + primaryNode + "\n" +
                    "    "
            ).trimIndent()
            throw IllegalStateException(message)
        }
        primaryLocationNode = locationNodeNullable

        val cityId = JsonUtils.getString(locationNodeNullable, "city")
        // No city: the location stands alone and goes straight to the updater and doFinish.
        if (cityId == null) {
            requestUpdatesThenFinish()
            return
        }

        // A cached city continues synchronously; otherwise the database task passes its result,
        // possibly null, to handleLocationInfo.
        val cityLocationInfo = LocationRepository.findById(cityId)
        if (cityLocationInfo != null) {
            handleLocationInfo(cityLocationInfo)
            return
        }

        val cityRequest = LocationInfoDbLoadTask(cityId)
        cityRequest.onFinishSignal.add { event ->
            val dbTask = event.task as LocationInfoDbLoadTask
            handleLocationInfo(dbTask.locationInfo)
        }
        add(cityRequest)
    }

    /**
     * Decides whether the city must be downloaded. No city info, or a cached eDigest that differs
     * from the response's e_city_digest (say "a" against "b"), starts startCityTask. Equal
     * digests, or a missing e_city_digest after a report, keep the cached city and finish.
     */
    private fun handleLocationInfo(cityInfo: LocationInfo?) {
        dbLocationInfo = cityInfo

        val node = primaryLocationNode
        checkNotNull(node)

        val cityId = JsonUtils.getString(node, "city")
        checkNotNull(cityId)

        // If city info is stale - load updates.
        if (cityInfo != null) {
            val eCityDigest = JsonUtils.getString(node, "e_city_digest")
            if (eCityDigest != null) {
                if (cityInfo.getServer().eDigest != eCityDigest) {
                    // Update city info
                    startCityTask(cityId)
                    return
                }
            } else {
                // Server must report city digest
                ErrorReporter.setContext("request", request.toString())
                ErrorReporter.report(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
            }
        } else {
            // Missing city info.
            // Download city info
            startCityTask(cityId)
            return
        }

        requestUpdatesThenFinish()
    }

    private fun startCityTask(cityId: String) {
        // The city request copies background, noCache and clientItem from this task's request, and
        // its id passes through the location manager's resolveId.
        val cityRequest = LocationInfoRequest(cityId)
        cityRequest.background = request.background
        cityRequest.noCache = request.noCache
        if (request.clientItem == null) {
            ErrorReporter.report(IllegalStateException("request.clientItem missing"))
        }
        cityRequest.clientItem = request.clientItem
        cityRequest.background = request.background
        val url = buildRequestUrl(cityRequest, clientItem)
        val cityTask = JsonDownloadTask(url)
        cityTask.setManual(manual)
        cityTask.userCanRetryAfterError = userCanRetryAfterError
        cityTask.onFinishSignal.add(cityTaskListener)
        add(cityTask)
        this.cityTask = cityTask
    }

    /**
     * Both paths end in doFinish: after the UpdaterTask finishes when an updater exists, otherwise
     * immediately.
     */
    private fun requestUpdatesThenFinish() {
        val updater = CoreModel.instance.locationManager.updater
        if (updater != null) {
            val updaterTask = UpdaterTask(updater)
            updaterTask.setOnFinishCallbackFun { doFinish() }
            add(updaterTask)
            return
        }
        doFinish()
    }

    private fun onCityNodeLoaded(cityNode: JsonObject?) {
        // The city response must also carry an "l" object; without it the task throws with the
        // city URL and the raw JSON in the message.
        val locationNodeLoaded = JsonUtils.getObject(cityNode, "l")
        this.locationNode = locationNodeLoaded
        if (locationNodeLoaded == null) {
            val myCityTask = cityTask
            val message = (
                "" +
                    "\n" +
                    "     locationNode is null, myCityTask.url=" + (myCityTask?.getUrl()) + ", " +
                    "json...\n" +
                    "     " + cityNode + "\n" +
                    "     "
            ).trimIndent()
            throw IllegalStateException(message)
        }

        requestUpdatesThenFinish()
    }

    private fun doFinish() {
        // doFinish refuses to run while the repository is still loading, and checks again before
        // adding a new entry.
        check(!LocationRepository.isLoading())
        info("LocationInfoLoadTask.onDownloadFinish(), request=${request}")

        val node = primaryLocationNode
        if (node == null) {
            throw IllegalStateException(
                "primaryLocationNode is null, request=" +
                    request + ", onPrimaryTaskFinishCalled=" +
                    primaryFinishCalled + ", primaryTask.isSuccess()=" +
                    (if (primaryTask != null) primaryTask?.isSuccess() else "null")
            )
        }

        val locationId = CityIdResolver.normalizeId(JsonUtils.getString(node, "id"))
        // Missing id: reported, and the method returns without touching the repository or
        // locationInfo.
        if (locationId == null) {
            ErrorReporter.setContext("request", request.toString())
            ErrorReporter.setContext("node", JsonUtils.toJsonString(primaryLocationNode))
            ErrorReporter.report(IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null"))
            return
        }

        var cityInfo = dbLocationInfo

        val cityNode = locationNode
        // A freshly downloaded city overrides dbLocationInfo: an existing entry is updated in
        // place and its delta marked all, otherwise a new entry is added.
        if (cityNode != null) {
            val id = CityIdResolver.normalizeId(JsonUtils.getString(cityNode, "id"))
            cityInfo = LocationRepository.findById(id)
            if (cityInfo == null) {
                cityInfo = LocationInfo(Location2(cityNode))
                LocationRepository.add(cityInfo)
            } else {
                cityInfo.getServer().readJson(cityNode)
                cityInfo.getOrCreateDelta().all = true
            }
        }

        val existingInfo = LocationRepository.findById(locationId)
        val oldHazardItems: Array<Location2.Landscape>?
        val primaryInfo: LocationInfo
        // An existing entry is updated in place, keeping its previous landscapes for the diff
        // below; a new entry has no previous landscapes, so the diff is skipped.
        if (existingInfo != null) {
            primaryInfo = existingInfo
            oldHazardItems = primaryInfo.getServer().landscapes
            primaryInfo.getServer().readJson(node)
        } else {
            oldHazardItems = null
            primaryInfo = LocationInfo(Location2(node))
            if (LocationRepository.isLoading()) {
                throw IllegalStateException("LocationInfoCache is loading before an attempt to put() info")
            }
            LocationRepository.add(primaryInfo)
        }

        // A location that names a city must end up with city info from the database, the
        // repository or a download.
        if (primaryInfo.getServer().hasCity() && cityInfo == null) {
            throw IllegalStateException("district with no cityInfo")
        }

        locationInfo = primaryInfo
        primaryInfo.setParent(cityInfo)
        // A location's custom name moves to the city when the city has no custom name. A location
        // named "Home" under such a city gives the city the name "Home" and clears the location's
        // name.
        if (cityInfo != null) {
            val pendingName = primaryInfo.getCustomName()
            if (pendingName != null) {
                if (cityInfo.getCustomName() == null) {
                    cityInfo.setName(pendingName)
                    primaryInfo.clearName()
                }
            }
        }

        checkLandscapeUpdates(primaryInfo, oldHazardItems)

        // Changes are applied to the location before the repository publishes them.
        primaryInfo.apply()

        LocationRepository.publishChanges()
    }

    /**
     * Compares landscape items in the new data with the previous ones, matched with equals through
     * indexOf. An unmatched item becomes active and is added to the delta's landscapeItems. A
     * matched one is unlocked, and is locked and added only if its version rose, say from 2 to 3.
     * Nothing happens when either array is null, and removed items are not recorded.
     */
    private fun checkLandscapeUpdates(updatedInfo: LocationInfo, oldLandscape: Array<Location2.Landscape>?) {
        val newLandscape = updatedInfo.getServer().landscapes
        if (newLandscape == null || oldLandscape == null) {
            return
        }

        val flags = updatedInfo.getOrCreateDelta()
        // The copy keeps the original order, so an index found here addresses the same item in
        // oldLandscape.
        val oldHazardSet = oldLandscape.copyOf().asList()
        for (hazardItem in newLandscape) {
            val itemIndex = oldHazardSet.indexOf(hazardItem)
            if (itemIndex == -1) {
                // New landscape item.
                hazardItem.isActive = true
                flags.landscapeItems.add(hazardItem)
                info("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found ${hazardItem.shortId}")
            } else {
                val oldHazardItem = oldLandscape[itemIndex]
                hazardItem.isLocked = false
                if (oldHazardItem.version < hazardItem.version) {
                    hazardItem.isLocked = true
                    flags.landscapeItems.add(hazardItem)
                }
            }
        }
    }

    companion object LocationUrlBuilder {
        /**
         * Builds the query on the base URL from ServerUrlConfig, adding detail=full below version
         * 2. An encoded id wins over coordinates, x goes out as lat and y as lon, and a request
         * with neither is only logged. The request's flags and clientItem come before the fixed
         * output and client id parameters.
         */
        private fun buildRequestUrl(request: LocationInfoRequest, clientItem: String?): String {
            val builder: StringBuilder = ServerUrlConfig.buildRequestUrl(null)
            if (ServerUrlConfig.version < 2) {
                builder.append("&detail=" + "full")
            }

            val id = request.id
            if (id != null) {
                val encodedId = IdEncoder.encode(id)
                builder.append("&id=")
                builder.append(encodedId)
            } else if (request.hasCoordinates()) {
                builder.append("&lat=")
                builder.append(LocationManager2.formatLatitude(request.x.toDouble()))
                builder.append("&lon=")
                builder.append(LocationManager2.formatLongitude(request.y.toDouble()))
            } else {
                severe("poor ServerLocationInfoRequest")
            }

            if (request.background) {
                builder.append("&background")
            }

            if (request.noCache) {
                val nonce = CacheBuster.nonce()
                builder.append("&no_cache=")
                builder.append(nonce)
            }

            val requestClientItem = request.clientItem
            if (requestClientItem != null) {
                builder.append("&citem=" + requestClientItem)
            }

            val url = builder
                .append("&output=json&format=2")
                .append(ServerUrlConfig.clientIdParam)
                .toString()
            return url
        }
    }
}
