/*
 * Keeps the radar capabilities and authentication data fetched by a single in-flight
 * CapabilitiesLoadTask, and builds the base URL that task uses. load starts the task or hands back
 * the running one. The task's finish callback clears loadTask and passes the result to
 * handleLoadTaskFinished, which stores whatever non-null parts arrived. Readers get capabilities
 * only while they are younger than a remote-config timeout, and authentication validity is checked
 * against its own expiry. Most accessors call checkThread, so the instance has to be used on the
 * thread that Clock's controller expects.
 */
package yo.lib.mp.model.radar

import i18n.Localizer
import app.location.GeoUtil
import app.location.LocationInfo
import rs.core.log
import rs.core.task.TaskResult
import rs.core.task.TaskUtil
import app.store.CoreModel
import app.http.transfer.IdEncoder
import app.http.transfer.TransferTrace as NetworkTrace
import app.util.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class YoRadar {

    var authenticationData: AuthenticationData?  = null
        set(value) {
            Clock.threadController().checkThread()
            field = value
        }

    /**
     * Returns null once the stored capabilities are older than [capabilitiesExpiredTimeoutMs].
     */
    val capabilities: Capabilities?
        get() {
            Clock.threadController().checkThread()
            val C = this.storedCapabilities
            // Expired and never-loaded capabilities both yield null; storedCapabilities itself is
            // kept until a later load replaces it.
            if (C != null && Clock.now() - C.timestamp < capabilitiesExpiredTimeoutMs ) {
                return C
            }
            return null
        }

    /**
     * Remote config gives the timeout in minutes, so 30 becomes 30 * 60 * 1000 = 1,800,000 ms.
     */
    val capabilitiesExpiredTimeoutMs: Long
        get() = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60 * 1000


    private var loadTask: CapabilitiesLoadTask? = null

    /**
     * Starts loading radar capabilities, or returns the load task already in progress.
     */
    fun load(): CapabilitiesLoadTask {
        Clock.threadController().checkThread()
        // Reusing the pending task means that repeated callers share one request and one finish
        // callback.
        val pendingTask = this.loadTask
        if (pendingTask != null) {
            return pendingTask
        }
        // The trace is optional: with no factory, no request id reaches the URL builder and no
        // trace is finished.
        val traceFactory = NetworkTrace.getFactory()
        val ht = traceFactory?.create("Radar caps")
        val requestId = ht?.getHeader()
        // The network and content provider ids come from remote config in encoded form; a missing
        // value and a failed decode both end up as an empty string.
        val task = CapabilitiesLoadTask(buildBaseUrl(requestId), parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "") ?: "", parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "") ?: "")
        this.loadTask = task
        // The callback clears loadTask before handling the result, so isLoading is already false
        // and a new load can start from inside that handling.
        task.onFinishCallbackFun = { task1: TaskResult ->
                ht?.finish(task.isSuccess(), task.error)
            this.loadTask = null
            handleLoadTaskFinished(task)
        }
        task.start()
        return task
    }

    /**
     * Null parts of the result leave the earlier authentication data or capabilities in place
     * instead of clearing them.
     */
    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        val data = task.result
        if (data != null) {
            val authenticationData = data.authenticationData
            if (authenticationData != null) {
                this.authenticationData = authenticationData
            }
            val capabilities = data.capabilities
            if (capabilities != null) {
                setCapabilities(capabilities)
            }
        }
    }

    private var storedCapabilities: Capabilities? = null
    private fun setCapabilities(capabilities: Capabilities) {
        Clock.threadController().checkThread()

        log(LOG_TAG, "capabilities updated")
        storedCapabilities = capabilities
    }

    val isLoading: Boolean
        get() {
            Clock.threadController().checkThread()
            return loadTask != null
        }

    fun isAuthenticationDatValid(): Boolean {
        val authenticationData = this.authenticationData
        // expiresIn is scaled by 1000 before it is compared with the elapsed time, so expiresIn
        // 3600 keeps the data valid for 3,600,000 after its timestamp.
        return authenticationData != null && Clock.now() - authenticationData.timestamp < authenticationData.expiresIn * 1000L
    }

    fun buildBaseUrl(requestId: String? = null): String {
        // Throws unless YoModel's load task is null or already finished, so the URL is built only
        // after that load ends.
        if (!TaskUtil.isNullOrFinished(YoModel.loadTask)) throw IllegalStateException("Check failed.")
        val baseUrl: String?
        val options = DebugOptions
        // A debug server URL wins over a debug server name, which is joined to the current host;
        // with neither, remote config builds the radar URL from the request id.
        val mapServerUrl = options.mapServerUrl
        if (mapServerUrl != null) {
            baseUrl = mapServerUrl
        } else {
            val mapServerName = options.mapServerName
            if (mapServerName != null) {
                baseUrl = "http://" + mapServerName + "." + CoreModel.getCurrentHost()
            } else {
                baseUrl = null
            }
        }

        val url = baseUrl ?: YoModel.remoteConfig.buildForecaRadarBaseUrl(requestId)

        var result: String? = url
        if (YoModel.remoteConfig.isHttpsBroken()) {
            result = null
        }
        if(result == null) {
            result = url.replace("https://", "http://", false)
        }
        check(result.length > 0)
        check(result.length > 0)
        return result
    }

    companion object {
        const val LOG_TAG = "YoRadar"
        fun findRadarIconId(locationInfo: LocationInfo): String {
            // Radar-aware locations get the radar icon, and all others get the map icon.
            if (isRadarAwareLocation(locationInfo)) return "radar_grey"
            return "map_grey"
        }

        fun findRadarLabel(locationInfo: LocationInfo): String {
            val mapLabel = Localizer.translate("Map")
            if (isRadarAwareLocation(locationInfo)) return Localizer.translate("Radar")
            return mapLabel
        }

        /**
         * The remote flag enables radar for every location; without it, only locations whose info
         * reports radar qualify.
         */
        fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
            val hasRadar = locationInfo.hasRadar()
            return YoModel.remoteConfig.getBoolean("foreca_radar_enabled") || hasRadar
        }

        /**
         * Any decode failure, whether a null from IdEncoder or a thrown exception, returns null
         * instead of propagating.
         */
        fun parseConfigString(input: String): String? {
            try {
                val bytes = IdEncoder.instance.decode(input) ?: return null
                return bytes.decodeToString()
            } catch (e: Exception) {
                return null
            }
        }

        private fun isRadarAwareLocation (location: LocationInfo) : Boolean {
            // A location counts as radar aware if it has radar itself or if GeoUtil places its
            // data source in a radar region.
            return location.hasRadar() || GeoUtil.isInRadarRegion(location.dataSource)
        }

        private fun xorBytes(bytes: ByteArray) {
            val k = "Add your photo to YoWindow"
            val length = bytes.size
            for (i in 0 until length) {
                val x: Int = bytes[i].toInt() xor k[i % k.length].code
            }
        }
    }
}
