package app.radar.tiles

import android.os.Handler
import android.os.Looper
import app.radar.frames.RadarRequestApi
import app.radar.frames.TileParams
import app.radar.request.RequestConfig
import app.state.StateRequest
import app.util.Clock
import forecast.ForecastRequestFactory as RequestFactory
import forecast.ForecastRequestQueue
import java.util.concurrent.ConcurrentHashMap
import yo.lib.mp.model.radar.CapabilitiesData

/**
 * Loads radar tiles: each request is made by the [RequestFactory] and run on the request queue's
 * workers; what comes is kept in the [TileStore] and handed to the request's listener on the main
 * thread. With the cache on, a tile already loaded is handed on without a new request.
 */
class TileLoader(private val requestConfig: RequestConfig, private val requestFactory: RequestFactory) {
    /** Hears of the tiles that the map's tile providers ask for. */
    var listener: TileListener? = null

    /** Off, no new request is sent (the debug menu's test switch). */
    var enabled = true

    /** The radar server's layers, once loaded. */
    var capabilities: CapabilitiesData? = null

    var loadingTileImage = ByteArray(0)
        private set
    var errorTileImage = ByteArray(0)
        private set

    private var minZoom = 0
    private val queue = ForecastRequestQueue()
    private val listeners = ConcurrentHashMap<StateRequest, Pair<TileParams, TileListener>>()
    private val handler = Handler(Looper.getMainLooper())
    private var disposed = false

    init {
        queue.listener = object : ForecastRequestQueue.ForecastRequestQueueListener {
            override fun onRequest(request: StateRequest) {
                handler.post { onRequestDone(request) }
            }
        }
    }

    /** The highest zoom that the server's layers serve. */
    val maxNativeZoom: Int
        get() = RadarRequestApi.entries.maxOf { capabilities?.getImageData(it.id)?.getExtent()?.maxZoom ?: 0 }

    fun setMinZoom(zoom: Int) {
        minZoom = zoom
    }

    fun setLoadingTileImage(bytes: ByteArray) {
        loadingTileImage = bytes
    }

    fun setErrorTileImage(bytes: ByteArray) {
        errorTileImage = bytes
    }

    fun getTileData(params: TileParams): TileData? = TileStore[TileStore.keyOf(params)]

    fun load(params: TileParams, listener: TileListener) {
        if (!enabled || disposed) return
        val cached = getTileData(params)
        if (requestConfig.isCacheEnabled && cached != null && cached.isLoaded) {
            listener.onTileLoaded(cached)
            return
        }
        listener.onTileRequested(params)
        // The server's layers serve no tile below their lowest zoom.
        if (params.zoom < minZoom) {
            finish(params, null, false, listener)
            return
        }
        val request = requestFactory.createRequest(params)
        listeners[request] = Pair(params, listener)
        queue.enqueue(request)
    }

    /** Drops the tile's data and asks for it again. */
    fun reload(params: TileParams) {
        TileStore.remove(TileStore.keyOf(params))
        load(params, listener ?: return)
    }

    private fun onRequestDone(request: StateRequest) {
        val (params, listener) = listeners.remove(request) ?: return
        if (disposed) return
        finish(params, request.data, request.isSuccess, listener)
    }

    private fun finish(params: TileParams, data: ByteArray?, success: Boolean, listener: TileListener) {
        val tileData = TileData(params, if (success) data else null, success, Clock.now())
        TileStore.put(tileData)
        listener.onTileLoaded(tileData)
    }

    fun dispose() {
        disposed = true
        listeners.clear()
        queue.listener = null
        handler.removeCallbacksAndMessages(null)
    }
}
