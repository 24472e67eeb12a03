/*
 * Describes one weather download: the requested location id, the id it resolves to, the request
 * type and an optional cache key, plus options that callers set afterwards. Construction resolves
 * the id through CoreModel's analytics and normalizes it, so CoreModel must be ready first.
 * toString builds a log label. getKey falls back to WeatherManager's provider key when no cache
 * key was given.
 */
package app.weather3

import app.util.Clock
import app.location.CityIdResolver
import app.store.CoreModel

class WeatherRequest(abstractId: String, requestType: String, cacheKey: String?) {
    /**
     * original requested id
     */
    val abstractId = abstractId
    val requestId = requestType
    /**
     * Never changes, so isCacheEnabled always returns true.
     */
    private val needsRefresh = true

    /**
     * actual location to be loaded
     */
    val resolvedId: String;

    /**
     * key unique for this request
     */
    private val cacheKey: String?
    var stationId: String? = null

    /**
     * -1 means not cached, 0 means cached
     */
    var cacheTime = -1L

    var forceUpdate = false

    var updateTime: Long = 0L
    var clientItem: String? = null

    var saved = false
    var params: MutableMap<String, String> = HashMap()
    var ignoreServerCache = false
    /** Milliseconds a stale record still counts as up to date after its download; 0 = none. */
    var downloadDelay = 0L

    fun setNeedsRefresh(b: Boolean) {
        isCached = b
    }

    init {
        Clock.threadController().poll()
        // Throws IllegalStateException if analytics cannot resolve the id. After resolution, an
        // abstractId that normalizes to an empty string throws IllegalArgumentException.
        resolvedId = CityIdResolver.normalize(checkNotNull(CoreModel.instance.analytics.resolveId(abstractId)))
        if (CityIdResolver.normalize(abstractId) == "") throw IllegalArgumentException("locationId is an empty string")
        this.cacheKey = cacheKey
    }

    override fun toString(): String {
        val progress = StringBuilder()
        progress.append(if (abstractId == resolvedId) abstractId else "$abstractId($resolvedId)")
        progress.append('/')
        progress.append(requestId)
        progress.append('/')
        progress.append(cacheKey)
        val sid = stationId
        if (sid != null) {
            progress.append(", stationId=")
            progress.append(sid)
        }
        if (ignoreServerCache) {
            progress.append(", ignoreServerCache=")
            progress.append(ignoreServerCache)
        }
        val clientItem = clientItem
        if (clientItem != null) {
            progress.append(", clientItem=")
            progress.append(clientItem)
        }
        // Entries are joined one per line. An empty map gives an empty string, which leaves the
        // params block out.
        var params = params.entries.joinToString("\n") { it.key + "=" + it.value }
        if (params != null && "" != params) {
            progress.append("\nparams...\n")
            progress.append(params)
        }
        return progress.toString()
    }

    val isCacheEnabled: Boolean
        get() = needsRefresh
    /**
     * The cached state lives in cacheTime: 0 reads as cached, and any other value as not cached.
     */
    var isCached: Boolean
        get() = cacheTime == 0L
        set(value) {
            cacheTime = if (value) 0L else -1L
        }

    fun getCacheKeyField() = cacheKey

    /**
     * An explicit cache key wins; otherwise the key comes from WeatherManager for this id and
     * request type.
     */
    fun getKey() = cacheKey ?: WeatherManager.resolveLocationProvider(abstractId, requestId)

    fun isHome(): Boolean = abstractId == "#home"

    companion object {
        /**
         * These are the two request ids that WeatherLoadHandler dispatches on.
         */
        val WEATHER_TYPES: List<String> = ArrayList<String>(listOf("current", "forecast"))
    }
}
