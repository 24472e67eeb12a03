package yo.lib.mp.model

import app.location.LocationInfo
import app.location.LocationRepository
import app.store.CoreModel
import app.util.Clock
import config.FeatureFlags
import app.init.AppInitializer
import app.server.ServerUrlConfig
import java.util.HashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.Event
import rs.core.event.Signal
import util.json.JsonUtils
import rs.core.task.TaskResult
import rs.core.thread.DelayedAction
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.RandomLandscapeController

class LandscapeManager {
    private var _defaultLandscapeId: String? = null
    private var isInvalidatePending = false
    private var isStarted = false
    var loadTask: LoadTask? = LoadTask(this)
    @JvmField
    val repo: LandscapeRepository = LandscapeRepository()
    var diskRepo: LandscapeDiskRepository = LandscapeFileRepository()
    val onChange = Signal()

    var randomController: RandomLandscapeController = RandomLandscapeController(this)

    private fun save() {
        val obj = HashMap<String, JsonElement>()
        this.writeJson(obj)
        val json = JsonUtils.stringify(JsonObject(obj))
        val task = LandscapeRepository.WriteOptionsJsonTask(json)
        task.start()
    }

    private fun validate() {
        save()
    }

    /**
     * Batches repeated invalidate() calls into a single deferred save.
     */
    private val validateAction = DelayedAction(::validate, "LandscapeManager")

    fun afterYoModelLoaded() {
        LandscapeServer.defaultParams = ServerUrlConfig.requestParams
        randomController.afterYoModelLoaded()
    }

    /**
     * Runs the pending validation now instead of waiting for the delay.
     */
    fun apply() {
        validateAction.validate()
    }

    fun findLandscapeIdForLocationId(locationId: String): String {
        Clock.threadController().checkThread()
        val lm = YoModel.locationManager
        val resolvedLocationId = lm.resolveId(locationId)
        val info = LocationRepository.findById(resolvedLocationId)
        if (info == null) {
            return getDefaultLandscapeId()
        }
        // Landscape defined for the location itself, or its parent's for a sub-location; may be
        // "#global" or null.
        var landscapeId = findLandscapeId(info)
        val geoLocator = lm.gpsLocator
        var geoLandscapeId = geoLocator.landscape
        val isHome = locationId == "#home" && lm.isGeoActive()
        var isGlobal = landscapeId == "#global"
        // "#global" falls back to the default landscape, unless this location is the one the geo
        // locator currently points at.
        if (isGlobal) {
            landscapeId = getDefaultLandscapeId()

            // The location is the current geo location, so its geo landscape is taken
            if (lm.isGeoActive() && geoLandscapeId != null && resolvedLocationId == lm.resolveId(geoLocator.locationId)) {
                landscapeId = geoLandscapeId
            }
        }

        // "#home" only counts as home while geo is active; otherwise it is resolved like any other
        // location.
        if (isHome) {
            // With the flag on, home always follows the geo landscape and ignores the location's
            // own landscape.
            if (geoLocator.landscapeOverridesLocation) {
                landscapeId = geoLandscapeId
                if (landscapeId == null) {
                    landscapeId = getDefaultLandscapeId()
                }
                return landscapeId
            }

            if (geoLandscapeId != null) {
                // If current geo location landscape ID is not null, we take it if
                // - geo location landscape ID overrides the other landscape ID
                // - another location landscape ID is not set
                // - another location landscape ID equals #global
                if (geoLocator.landscapeOverridesLocation || landscapeId == null || isGlobal) {
                    landscapeId = geoLandscapeId
                }
            }
        }


        // The result is never null: any unresolved case ends in the default landscape ID.
        if (landscapeId == null) {
            landscapeId = getDefaultLandscapeId()
        }
        return landscapeId
    }

    /**
     * Default landscape ID is returned when #global landscape id is defined for a location.
     * It also used if no landscape is chosen for the current location by user.
     */
    fun getDefaultLandscapeId(): String {
        return _defaultLandscapeId ?: DEFAULT_LANDSCAPE_ID
    }

    fun getSelectedLandscapeId() : String {
        val selectedLocationId = YoModel.locationManager.selectedId
        return findLandscapeIdForLocationId(selectedLocationId)
    }

    /**
     * Before start() the save is only remembered; start() replays it so early changes are not
     * lost.
     */
    fun invalidate() {
        if (!isStarted) {
            isInvalidatePending = true
            return
        }
        validateAction.invalidate()
    }

    fun readJson() {
        _defaultLandscapeId = JsonUtils.getString(repo.optionsJson, "defaultId")
        this.randomController.readJson()
    }

    /**
     * Resolves landscape ID if it is random, so it resolves into actual landscape ID
     */
    fun resolveLandscapeId(abstractLandscapeId: String): String {
        Clock.threadController().checkThread()
        if (abstractLandscapeId == "#random") {
            return randomController.currentId
        }
        return abstractLandscapeId
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        Clock.threadController().checkThread()
        val landscapeId = findLandscapeIdForLocationId(locationId)
        return resolveLandscapeId(landscapeId)
    }

    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        Clock.threadController().checkThread()
        if (landscapeId == null) return null
        return resolveLandscapeId(landscapeId)
    }

    /**
     * Returns actual landscape ID for selected location.
     */
    fun resolveSelectedLandscapeId(): String {
        return resolveLandscapeId(getSelectedLandscapeId())
    }

    /**
     * Makes the given landscape ID current for the given location.
     * So, when location is chosen, this landscape becomes current.
     *
     */
    fun selectLandscape(locationId: String, landscapeId: String) {
        Clock.threadController().checkThread()

        val analytics = CoreModel.instance.analytics
        // resolveId may return null; selection needs a real location, so it fails loudly instead.
        val resolvedId = analytics.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationRepository.requireById(resolvedId)
        var isSameLandscapeId = false
        // Mirrors findLandscapeIdForLocationId: for a geo-active home with "#global", the geo
        // locator's landscape is what gets read back, so the choice is written there.
        if (locationId == "#home" && analytics.isGeoActive()) {
            val foundLandscapeId = findLandscapeId(info)
            if (foundLandscapeId == "#global") {
                // Home keeps #global, the chosen landscape is stored on the geo locator
                val fix = analytics.gpsLocator
                if (fix.landscape == landscapeId) {
                    isSameLandscapeId = true
                }else{
                    info.setLandscapeId("#global")
                    fix.landscape = landscapeId
                }
            } else {
                if (info.getLandscapeId() == landscapeId) {
                    isSameLandscapeId = true
                }else{
                    info.setLandscapeId(landscapeId)
                }
            }
        } else {
            if (info.getLandscapeId() == landscapeId) {
                isSameLandscapeId = true
            }else{
                info.setLandscapeId(landscapeId)
            }
        }
        // Nothing is applied or dispatched when the landscape is unchanged, so listeners fire only
        // on a real change.
        if (isSameLandscapeId) return

        info.apply()
        analytics.notifyChanged()
        analytics.dispatch()
    }


    fun setDefaultLandscapeId(value: String) {
        if (_defaultLandscapeId == value) return
        _defaultLandscapeId = value
        invalidate()
        this.onChange.fire()
    }

    fun start() {
        // The flag is set before the replayed invalidate() below, otherwise that call would only
        // mark the save pending again.
        this.isStarted = true
        Clock.threadController().checkThread()
        repo.start()
        randomController.start()
        if (this.isInvalidatePending) {
            invalidate()
        }
    }

    /**
     * A null default ID is passed as is; readJson reads the same "defaultId" key back.
     */
    fun writeJson(map: HashMap<String, JsonElement>) {
        JsonUtils.put(map, "defaultId", this._defaultLandscapeId)
        this.randomController.writeJson(map)
    }


    class LoadTask(val manager: LandscapeManager) : rs.core.task.LoadTask() {
        override fun doAfterFinish() {
            // Drops the manager's reference once loading ends, so a non-null loadTask means
            // loading is not finished.
            this.manager.loadTask = null
        }

        override fun doFinish(e: TaskResult) {
            this.manager.readJson()
        }

        /**
         * Waits for the repository load, since readJson reads repo.optionsJson.
         */
        override fun doInit() {
            val repoTask = this.manager.repo.loadTask
            addOrNot(repoTask)
        }
    }

    companion object {
        /** The landscape of a location that has none chosen, and of "#global" ones. */
        const val DEFAULT_LANDSCAPE_ID = "com.yowindow.village"


        /**
         * Finds the landscape ID defined at location level (the parent's one for a sub-location).
         * `#global` is returned as is.
         * Without such an ID, the place photo landscape or the airport landscape is used, else null is returned.
         */
        fun findLandscapeId(locationInfo: LocationInfo): String? {
            Clock.threadController().checkThread()
            var landscapeId = locationInfo.getLandscapeId()
            // A sub-location takes its parent's landscape, even when the parent's is null, and
            // then falls through to the photo or airport lookup.
            if (locationInfo.getServer().hasCity() && locationInfo.getParent() != null) {
                landscapeId = checkNotNull(locationInfo.getParent()).getLandscapeId()
            }
            if (landscapeId != null) return landscapeId
            val photoId = locationInfo.getServer().landscapeId
            if (photoId == null) {
                // Places without a photo get a landscape only when they are airports.
                return if (locationInfo.getServer().featureCode == "AIRP") {
                    "com.yowindow.airport"
                } else null
            }
            return LandscapeServer.resolvePhotoLandscapeId(photoId)
        }
    }
}
