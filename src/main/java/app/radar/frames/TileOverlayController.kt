/*
 * Drives a time-stepped radar animation on a map as one tile overlay per time moment. showOverlays
 * puts up a loading overlay, and once that overlay reports a non-zero zoom it loads capabilities
 * (or reuses those cached on tileLoader). From them it builds the live moment, the frame moments
 * and the zoom limits, then shows the visible frame. When that frame's initial tiles arrive,
 * pendingCallback preloads the other frames. Every tile request and load passes through
 * requestTile and onTileDataLoaded, which keep tileRegistry, the per-moment RadarOverlay and the
 * loading signals in step. An idle timer later swaps stale low-res tiles for high-res ones, and
 * playback is a one-second coroutine loop. Work is posted to a Main-dispatcher scope, and the
 * destroyed flag plus scope.cancel stop late callbacks after dispose.
 */
package app.radar.frames

import app.util.BuildConfig
import app.map.CameraPosition
import app.map.GeoBounds
import app.map.GeoPoint
import app.map.MapApi
import app.map.VisibleRegion
import app.map.overlay.MapTileProvider
import app.map.overlay.TileOverlay
import app.map.overlay.TileOverlayOptions
import app.radar.debug.DebugTileOverlay
import app.radar.math.TileMath
import app.radar.request.RequestConfig
import forecast.ForecastRequestFactory as RequestFactory
import app.radar.tiles.TileData
import app.radar.tiles.TileListener
import app.radar.tiles.TileLoader
import app.radar.tiles.TileStore
import app.state.LoadingState
import analytics.Analytics
import app.init.AppInitializer
import app.util.Clock
import report.ErrorReporter
import time.TimeUtils
import app.util.TraceLog
import app.time.Timer
import rs.core.event.BooleanProperty
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.mpLog
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.CapabilitiesLoadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

class TileOverlayController(
    private val map: MapApi,
    private val locationCategory: LocationCategory,
    private val radarVariant: Int,
    @JvmField val requestFactory: RequestFactory
) {
    private val changeSignal = EventDispatcher<Any>()

    /**
     * Last camera target, used to filter repeatedly delivered camera events.
     */
    private var lastCameraTarget = GeoPoint(0.0, 0.0)

    /**
     * Runs on every idle timer tick (IDLE_CHECK_PERIOD, 300 ms) but acts only once IDLE_TIMEOUT
     * (2000 ms) has passed since lastInteractionTime and the controller is not paused; e.g. a tick
     * 1500 ms after a pan does nothing.
     */
    private val idleTimerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            check(idleTimer != null) { "RsTimer null" }
            // Ignore ticks that come shortly after the last interaction or while paused
            if (idleTimer == null || Clock.now() - lastInteractionTime < IDLE_TIMEOUT || paused) return
            // While any overlay is loading, the timer is stopped rather than left ticking;
            // onTileDataLoaded restarts it through ensureIdleTimer once nothing is loading and
            // playback is off.
            if (hasLoadingOverlays()) {
                cancelIdleTimer()
                return
            }
            scope.launch { performWhenIdle() }
        }
    }

    /**
     * Set to loading by showOverlays, idle by performAfterOverlaysAdded and success when the
     * visible moment's overlay reports loaded; every capabilities check that fails sets error.
     */
    private val loadingStateProperty = BooleanProperty(LoadingState.idle())

    @JvmField
    var loadingStartedSignal = EventDispatcher<String>()

    @JvmField
    var loadedSignal = EventDispatcher2()

    @JvmField
    var playSignal = EventDispatcher2()

    @JvmField
    var stopSignal = EventDispatcher2()

    @JvmField
    var frameIndexEvent = EventDispatcher<Int>()

    /**
     * One RadarOverlay per time moment, keyed by keyForMoment; every lookup goes through
     * getOverlays.
     */
    private val overlaysByKey: MutableMap<String, RadarOverlay> = HashMap()

    /**
     * Tile providers per moment key, filled lazily by createTileOverlay; removeOverlays disposes
     * them by the same keys as overlaysByKey.
     */
    private val tileOverlaysByKey: MutableMap<String, MapTileProvider> = LinkedHashMap()

    /**
     * Every TileData delivered to onTileDataLoaded, keyed by TileStore.keyOf; invalidateErrorTiles
     * scans it for tiles in the ERROR state.
     */
    private val tileDataByKey: MutableMap<String, TileData> = HashMap()

    /**
     * Per-tile load state, shared with each TileProvider created in createTileOverlay.
     */
    private val tileRegistry = TileStateRegistry()

    /**
     * All loader callbacks, timers and playback run here; dispose cancels it so queued work does
     * not run afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Kept sorted by time in addOverlay; playback, frameIndexEvent and loadInitialTiles all work
     * on indices into this list.
     */
    private val timeMoments = mutableListOf<TimeMoment>()

    /**
     * Zoom at creation time. Zooming out below it drops the pending initial tile load.
     */
    private val initialZoom = TileMath.zoomOf(map.cameraPosition.zoom)

    /**
     * Last integer zoom seen by dispatchCameraChange, used only to detect zoom changes;
     * getCurrentZoom reads the live camera instead.
     */
    private var currentZoom = initialZoom

    /**
     * TileStore is a shared object; dispose removes its unloaded entries and flushes it.
     */
    private val tileStore = TileStore.apply { init() }

    private val requestConfig = RequestConfig().apply { setCacheEnabled(true) }

    /**
     * The default listener posts both callbacks onto the main scope before touching controller
     * state.
     */
    val tileLoader = TileLoader(requestConfig, requestFactory).apply {
        listener = (object : TileListener {
            override fun onTileLoaded(tileData: TileData) {
                scope.launch { onTileDataLoaded(tileData) }
            }

            override fun onTileRequested(tileParams: TileParams) {
                scope.launch { requestTile(tileParams) }
            }
        })
    }

    /**
     * Moment whose overlay is shown; playback and high-res loading act on it.
     */
    private var currentMoment: TimeMoment? = null
    /**
     * Live moment from applyLiveMoment, restored as current by removeOverlayData.
     */
    private var defaultMoment: TimeMoment? = null

    /**
     * Holds loadInitialTiles after overlays are added; run when the visible provider's initial
     * tiles finish, and cleared when the user zooms out below initialZoom so that preload never
     * runs.
     */
    private var pendingCallback: (() -> Unit)? = null

    /**
     * If true, tiles are loading.
     */
    private var loadingTiles = false

    /**
     * Created once from LoadingTileProvider and reused; hidden only after capabilities apply
     * successfully.
     */
    private var loadingOverlay: TileOverlay? = null
    /**
     * Armed by showLoadingOverlayThenLoadTask and cleared by onLoadingZoomChanged, so the load
     * task runs once per showing.
     */
    private var loadingOverlayShown = false

    /**
     * One debug overlay for all time moments
     */
    private var debugTileOverlay: TileOverlay? = null
    private var debugTileOverlayProvider: DebugTileOverlay? = null

    /**
     * Indicates that radar view has been destroyed
     */
    private var destroyed = false

    /**
     * Refreshed on camera changes, tile loads, frame switches and pause; the idle timer measures
     * IDLE_TIMEOUT from it.
     */
    private var lastInteractionTime = 0L
    private var playing = false
    private var paused: Boolean = false
    private var cameraMoved = false

    private var idleTimer: Timer? = null

    /**
     * The latest scheduled playback step; launchPlaybackTimer replaces it on every step.
     */
    private var playbackJob: Job? = null

    private var zoomListener: ((Int) -> Unit)? = null

    /**
     * Rotation is disabled, tiles go stale after 600000 ms (10 minutes), and a placeholder moment
     * on the radar layer keeps currentMoment non-null until capabilities replace it.
     */
    init {
        map.uiSettings.setRotateGesturesEnabled(false)
        tileStore.staleTime = 600000L
        tileStore.eraseTime = Clock.now()
        val defaultTimeMoment = TimeMoment(tileStore.eraseTime, getRadarLayer())
        timeMoments.add(defaultTimeMoment)
        currentMoment = defaultTimeMoment
        defaultMoment = defaultTimeMoment
        TraceLog.d(TAG, "init: locationCat=$locationCategory")
    }

    /**
     * Hides the shown overlay, falls back to the live moment and forgets all overlays and moments.
     */
    private fun removeOverlayData() {
        TraceLog.d(TAG, "removeOverlayData")
        hideMomentOverlay(currentMoment)
        currentMoment = defaultMoment
        getOverlays().clear()
        timeMoments.clear()
    }

    /**
     * Validates capabilities for the radar layer, applies zoom limits from the frame layers, adds
     * one overlay per frame, shows the current moment and starts listening to the camera. Every
     * failure sets the error state and returns false.
     */
    private fun onCapabilitiesLoaded(capabilities: CapabilitiesData?): Boolean {
        if (capabilities == null) {
            TraceLog.w(TAG, "onCapabilitiesLoaded: caps null")
            loadingStateProperty.value = LoadingState.error()
            return false
        }
        val radarSource = getRadarLayer()
        val radarData = capabilities.getImageData(radarSource.id)
        val layerExtent = radarData?.getExtent()
        val times = radarData?.getTimes()
        val moments = times?.getAvailable()
        if (radarData == null || layerExtent == null || times == null || moments == null) {
            TraceLog.w(TAG, "onCapabilitiesLoaded: no image data")
            loadingStateProperty.value = LoadingState.error()
            return false
        }
        if (times.getCurrent() == null) {
            TraceLog.w(TAG, "onCapabilitiesLoaded: current time null")
            loadingStateProperty.value = LoadingState.error()
            return false
        }

        val frames = RadarFrameSelector.getFrames(radarSource, capabilities) ?: ArrayList()
        val layerIds = frames
            .distinctBy { it.layer }
            .map { it.layer }

        // the strictest zoom limits over all frame layers
        val minZoom = (layerIds.maxOfOrNull { capabilities.getImageData(it.id)?.getExtent()?.minZoom ?: 0 } ?: 4)
            .coerceAtLeast(4)
        map.minZoom = minZoom
        tileLoader.setMinZoom(minZoom)

        // The smallest maxZoom over the frame layers; e.g. 7 and 9 give 7, and a missing extent or
        // no layers give 6.
        val maxZoom = layerIds.minOfOrNull { capabilities.getImageData(it.id)?.getExtent()?.maxZoom ?: 6 } ?: 6
        map.maxZoom = maxZoom

        TraceLog.i(TAG, "onCapabilitiesLoaded: timeMoments=${timeMoments.size}, time=${moments.size}, current=${times.current}, layersIds=$layerIds")

        // An empty frame list leaves this false, so no frames ends in the error state.
        var tileOverlayAdded = false
        for (timeMoment in frames) {
            tileOverlayAdded = addOverlay(timeMoment, false)
            if (!tileOverlayAdded) {
                break
            }
        }
        if (!tileOverlayAdded) {
            loadingStateProperty.value = LoadingState.error()
            return false
        }

        // currentMoment was set by applyLiveMoment; showOverlay does nothing if no frame overlay
        // uses the same key.
        showOverlay(currentMoment ?: error("Required value was null."))
        installCameraListener()
        return frames.isNotEmpty()
    }

    /**
     * Disposes each overlay together with the tile provider under the same key, then forgets both
     * lists.
     */
    private fun removeOverlays() {
        TraceLog.d(TAG, "removeOverlays")
        for (key in getOverlays().keys) {
            val overlay = getOverlays()[key]
            overlay?.dispose()
            val tileOverlay = tileOverlaysByKey[key]
            tileOverlay?.dispose()
        }
        getOverlays().clear()
        timeMoments.clear()
    }

    /**
     * Also re-installed by dispatchCameraChange after it moves the camera with the listener
     * detached.
     */
    private fun installCameraListener() {
        map.setOnCameraChangeListener(object : ChangeListener<CameraPosition> {
            override fun onEvent(value: CameraPosition) {
                dispatchCameraChange(value)
            }
        })
    }

    /**
     * Every entry must belong to the same moment, since the overlay key comes from the first
     * entry. The list must be non-empty and that overlay must not already be loading. All tiles
     * are marked LOADING before any load starts, and the private listener ignores callbacks after
     * dispose.
     */
    private fun requestHighResTiles(tileParamsList: List<TileParams>) {
        TraceLog.i(TAG, "requestHighResTiles: ${tileParamsList.size}")
        val key = TileKeyFactory.keyForMoment(tileParamsList[0].timeMoment)
        val overlay = getOverlays()[key] ?: error("Required value was null.")
        check(!overlay.isLoading()) { "Overlay is already loading" }
        for (tileParams in tileParamsList) {
            requestTile(tileParams)
        }

        val tileListener = object : TileListener {
            override fun onTileLoaded(tileData: TileData) {
                if (destroyed) return
                onTileDataLoaded(tileData)
            }

            override fun onTileRequested(tileParams: TileParams) {
                if (destroyed) return
                requestTile(tileParams)
            }
        }
        for (tileParams in tileParamsList) {
            tileLoader.load(tileParams, tileListener)
        }
    }

    /**
     * Stops the timer and drops its tick listeners, so the next ensureIdleTimer builds a fresh
     * Timer.
     */
    private fun cancelIdleTimer() {
        if (idleTimer != null) {
            TraceLog.d(TAG, "cancelIdleTimer")
            val timer = idleTimer
            if (timer != null) {
                timer.stop()
                timer.onTick.dispose()
                idleTimer = null
            }
        }
    }

    /**
     * Requests the visible tiles of the current moment while it is incomplete, otherwise the first
     * other incomplete moment; does nothing when all are ready.
     */
    private fun requestMissingOverlayTiles() {
        val moment = getMissingOverlayMoment()
        if (moment != null) {
            TraceLog.i(TAG, "requestMissingOverlayTiles: $moment")
            requestTimeMomentTiles(moment, getVisibleTiles())
        }
    }

    /**
     * Requires a scheduled job; stopPlayback calls it only while playing.
     */
    private fun cancelPlaybackTimer() {
        TraceLog.i(TAG, "cancelPlaybackTimer")
        val job = playbackJob ?: error("Required value was null.")
        job.cancel()
        playbackJob = null
    }

    /**
     * The overlay for the moment must already exist. Tiles that already finished (loaded or error)
     * are skipped; the rest are marked requested first, so the overlay counts them as loading
     * before the loader answers.
     */
    private fun requestTimeMomentTiles(timeMoment: TimeMoment, tiles: List<TileCoord>) {
        TraceLog.i(TAG, "requestTimeMomentTiles: $timeMoment")
        TraceLog.d(TAG, "requestTimeMomentTiles: visibleTiles=${tiles.size}")
        TraceLog.d(TAG, "requestTimeMomentTiles: requesting tile load $timeMoment")

        getOverlays()[TileKeyFactory.keyForMoment(timeMoment)] ?: error("Required value was null.")
        val tileParamsArrayList = ArrayList<TileParams>(tiles.size)
        for (tileInfo in tiles) {
            val tileParams = TileParams(tileInfo, timeMoment, timeMoment.layer)

            val tileData: TileData? = tileLoader.getTileData(tileParams)
            if (tileData != null && (tileData.isLoaded || tileData.isError())) {
                TraceLog.i(TAG, "requestTimeMomentTiles: skipping $tileParams")
            } else {
                // At the loader's maximum native zoom there is no sharper level to replace the
                // tile with later, so it is requested as high-res straight away.
                if (getCurrentZoom() == tileLoader.maxNativeZoom) {
                    tileParams.isHighRes = true
                }

                tileParamsArrayList.add(tileParams)
                requestTile(tileParams)
            }
        }

        val tileListener = object : TileListener {
            override fun onTileLoaded(tileData: TileData) {
                if (destroyed) return
                onTileDataLoaded(tileData)
            }

            override fun onTileRequested(tileParams: TileParams) {
                if (destroyed) return
                requestTile(tileParams)
            }
        }
        TraceLog.i(TAG, "requestTimeMomentTiles: tiles to load ${tileParamsArrayList.size}")
        for (tileParams in tileParamsArrayList) {
            tileLoader.load(tileParams, tileListener)
        }
    }

    /**
     * For each visible tile of the current moment that already has data, a stale one (loaded,
     * low-res and old enough for isTileStale) becomes a high-res request. Tiles without data are
     * skipped.
     */
    private fun collectHighResTileParams(): List<TileParams> {
        val visibleTiles = getVisibleTiles()
        val timeMoment = currentMoment ?: error("Required value was null.")

        val tilesToLoad = mutableListOf<TileParams>()

        var hasLoadingTiles = false
        for (tile in visibleTiles) {
            val thisTile = TileParams(tile, timeMoment, timeMoment.layer)

            val tileData = tileLoader.getTileData(thisTile) ?: continue

            // A stale tile must not be in the ERROR state: debug builds throw, release builds only
            // report it.
            if (isTileStale(tileData)) {
                val tileState = tileRegistry.getState(thisTile)
                if (tileState.isError()) {
                    val message = "Error stated NOT allowed: $thisTile"
                    if (BuildConfig.DEBUG) {
                        error(message)
                    } else {
                        ErrorReporter.logException(IllegalStateException(message))
                    }
                }

                thisTile.isHighRes = true
                tilesToLoad.add(thisTile)
            }
            // hasLoadingTiles only feeds the log below.
            if (tileRegistry.getState(thisTile) === TileLoadState.LOADING) {
                hasLoadingTiles = true
            }
        }

        if (tilesToLoad.isEmpty()) {
            val msg = "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=$hasLoadingTiles"
            TraceLog.d(TAG, msg)
        }
        return tilesToLoad
    }

    /**
     * Builds the TileProvider for a moment and registers it under the moment key. Only the visible
     * moment gets the current visible tiles as initial tiles and the initial-load callback that
     * triggers the preload. The overlay is linked both ways and added to the map, labelled with
     * the moment's string.
     */
    private fun createTileOverlay(timeMoment: TimeMoment, overlay: RadarOverlay): TileOverlay {
        TraceLog.i(TAG, "createTileOverlay: time=${timeMoment.getTime()}")
        val tileProvider = TileProvider(
            tileLoader = tileLoader,
            timeMoment = timeMoment,
            layerId = timeMoment.layer,
            tileRegistry = tileRegistry,
        )
        tileProvider.setInvisibleTileLoadAllowed(map.isInvisibleOverlayTileLoadAllowed)
        if (timeMoment.isVisible) {
            tileProvider.setInitialTiles(getVisibleTiles())
            tileProvider.setOnInitialTilesLoaded { onInitialLiveTilesLoadFinished() }
        }
        if (BuildConfig.DEBUG) {
            tileProvider.setOnError { t -> onTileOverlayError(t) }
        }

        tileOverlaysByKey[TileKeyFactory.keyForMoment(timeMoment)] = tileProvider
        tileProvider.setOverlay(overlay)

        val tileOverlayOptions = TileOverlayOptions(tileProvider, 0.4f, true, timeMoment.toString())

        val tileOverlay = map.addTileOverlay(tileOverlayOptions)
        overlay.tileOverlay = tileOverlay
        return tileOverlay
    }

    /**
     * A moment without an overlay is only logged.
     */
    private fun resetTileOverlay(timeMoment: TimeMoment) {
        TraceLog.i(TAG, "resetTileOverlay: moment=$timeMoment")
        val overlay = getOverlays()[TileKeyFactory.keyForMoment(timeMoment)]
        if (overlay == null) {
            TraceLog.d(TAG, "resetTileOverlay: overlay NOT found!")
            return
        }
        overlay.reset()
    }

    /**
     * Runs whatever pendingCallback holds when the coroutine starts; if it was cleared by zooming
     * out, nothing runs.
     */
    private fun onInitialLiveTilesLoadFinished() {
        mpLog(TAG, "onInitialLiveTilesLoadFinished: ")
        scope.launch { pendingCallback?.invoke() }
    }

    /**
     * Switches to the next frame every second and keeps loading missing tiles while playing.
     */
    private fun launchPlaybackTimer() {
        // Each step waits 1000 ms, switches frame, then schedules the next step and stores it in
        // playbackJob, so cancelling playbackJob always stops the newest step. Missing tiles are
        // requested only while no overlay is loading, so one moment loads at a time.
        playbackJob = scope.launch {
            delay(1000)
            switchAnimationFrame()
            if (!hasLoadingOverlays()) {
                requestMissingOverlayTiles()
            }
            launchPlaybackTimer()
        }
    }

    private fun onTileOverlayError(throwable: Throwable) {
        // rethrow on the main scope so the error is not swallowed by the tile provider
        scope.launch { throw throwable }
    }

    /**
     * Central path for every finished tile. It syncs tileRegistry with the tile's result, records
     * the data and notifies the moment's overlay. Once nothing is loading, it ends the loading
     * burst and restarts idle checks unless playback is on. The overlay for the tile's moment must
     * exist.
     */
    private fun onTileDataLoaded(tileData: TileData) {
        if (destroyed) {
            return
        }

        if (tileRegistry.getState(tileData.params) != tileData.toLoadState()) {
            tileRegistry.setState(tileData.params, tileData.toLoadState())
        }

        lastInteractionTime = Clock.now()
        tileDataByKey[TileStore.keyOf(tileData.params)] = tileData
        val timeMoment = tileData.params.timeMoment
        val overlay = getOverlays()[TileKeyFactory.keyForMoment(timeMoment)] ?: error("Required value was null.")

        overlay.onTileLoaded(tileData.params)

        val hasLoadingOverlays = hasLoadingOverlays()

        // A tile for a zoom the camera has left still ends the burst if nothing else loads, e.g. a
        // zoom-4 tile arriving while the camera is at 5.
        if (tileData.params.zoom != getCurrentZoom() && !hasLoadingOverlays) {
            loadedSignal.dispatch()
        }

        // An overlay invalidated by a camera move is reset only once all its tiles at the current
        // zoom are loaded and the trigger tile is at that zoom.
        if (getCurrentZoom() == tileData.params.zoom && overlay.isLoadedAtZoom(getCurrentZoom()) && overlay.isInvalidated) {
            TraceLog.i(TAG, "doOnTileDataLoaded: resetting Overlay. Triggered by ${tileData.params} load")
            resetTileOverlay(timeMoment)
        }

        if (!hasLoadingOverlays) {
            // During playback the burst ends only when no moment is missing tiles, so the loop
            // keeps requesting frames.
            if (!playing || getMissingOverlayMoment() == null) {
                TraceLog.i(TAG, "doOnTileDataLoaded: loading finished")
                loadedSignal.dispatch()
                loadingTiles = false
            }
            if (!playing) {
                ensureIdleTimer()
            }
        }
    }

    /**
     * The first request of a burst dispatches "tiles" once; loadingTiles stays set until
     * onTileDataLoaded ends the burst. The moment's overlay must exist or this throws.
     */
    private fun requestTile(tileParams: TileParams) {
        if (!loadingTiles) {
            loadingStartedSignal.dispatch("tiles")
            loadingTiles = true
        }

        val overlay = getOverlays()[TileKeyFactory.keyForMoment(tileParams.timeMoment)] ?: error("Overlay null for $tileParams")
        val tileState = tileRegistry.getState(tileParams)
        if (tileState !== TileLoadState.LOADING) {
            tileRegistry.setState(tileParams, TileLoadState.LOADING)
        }

        overlay.onTileRequested(tileParams)
    }

    /**
     * Only loaded low-res tiles go stale, after 60 s (10 s in debug builds); e.g. a tile loaded 70
     * s ago in release is stale, since 70000 > 60000.
     */
    private fun isTileStale(tileData: TileData): Boolean {
        val timeToBeStale = if (BuildConfig.DEBUG) 10000L else 60000L
        return tileData.isLoaded && !tileData.params.isHighRes && Clock.now() - tileData.loadTime > timeToBeStale
    }

    private fun getCurrentOverlay(): RadarOverlay? {
        val key = TileKeyFactory.keyForMoment(currentMoment)
        return getOverlays()[key]
    }

    /**
     * Shows the overlay of the current time moment.
     */
    private fun refreshCurrentOverlay() {
        val timeMoment = currentMoment ?: error("Required value was null.")
        showOverlay(timeMoment)
    }

    /**
     * United States picks between two layers by radarVariant; every other category not listed
     * falls through to the 15-minute precipitation forecast layer.
     */
    private fun getRadarLayer(): RadarRequestApi {
        if (locationCategory == LocationCategory.UNITED_STATES) {
            return if (radarVariant == 0) {
                RadarRequestApi.NWS_RADAR
            } else {
                RadarRequestApi.FORECA_NA_RADAR
            }
        }

        return when (locationCategory) {
            LocationCategory.EU -> RadarRequestApi.FORECA_EU_RADAR
            LocationCategory.AUSTRALIA -> RadarRequestApi.FORECA_AUSTRALIA_RADAR
            LocationCategory.EASTERN_ASIA -> RadarRequestApi.FORECA_EASTERN_ASIA_RADAR
            else -> RadarRequestApi.FORECA_PRECIP_FORECAST_15MIN
        }
    }

    /**
     * loadData is not run here; it runs when the loading provider next reports a non-zero zoom.
     * The provider keeps the loadData closure it was built with, so a later call reuses that first
     * one.
     */
    private fun showLoadingOverlayThenLoadTask(loadData: () -> Unit) {
        loadingOverlayShown = true

        if (loadingOverlay == null) {
            val tileLoadingProvider = LoadingTileProvider(tileLoader.loadingTileImage)
            tileLoadingProvider.setOnZoomChanged { newZoom -> onLoadingZoomChanged(loadData, newZoom) }
            val options = TileOverlayOptions(tileLoadingProvider, 0.4f, true, "loading", false)
            loadingOverlay = map.addTileOverlay(options)
        }
        loadingOverlay?.isVisible = true
    }

    private fun getOverlays(): MutableMap<String, RadarOverlay> {
        return overlaysByKey
    }

    private fun onLoadingZoomChanged(loadData: () -> Unit, newZoom: Int) {
        // loading starts once the loading overlay reports a non-zero zoom
        if (!loadingOverlayShown || newZoom == 0) return

        scope.launch {
            if (newZoom != 0 && loadingOverlayShown) {
                TraceLog.d(TAG, "loading tiles started")
                loadingOverlayShown = false
                scope.launch { loadData.invoke() }
            }
        }
    }

    /**
     * Walks forward from the current index, wrapping to 0, and returns the first ready moment, or
     * the current index after a full lap. E.g. with 4 moments, current 2, moment 3 not ready and
     * moment 0 ready, it returns 0.
     */
    private fun findNextReadyMoment(): Int {
        val currentTimeMomentIndex = timeMoments.indexOf(currentMoment)
        var index = currentTimeMomentIndex

        do {
            if (++index > timeMoments.size - 1) index = 0
            val timeMoment = timeMoments[index]
            val momentReady = isMomentReady(timeMoment)
            if (momentReady) return index
            if (index == currentTimeMomentIndex) return currentTimeMomentIndex
        } while (true)
    }

    /**
     * Creates the map tile overlay on first show. Clearing cameraMoved lets the next camera move
     * be logged again.
     */
    private fun showOverlay(timeMoment: TimeMoment) {
        TraceLog.i(TAG, "showOverlay: moment=$timeMoment")
        val momentOverlay = getOverlays()[TileKeyFactory.keyForMoment(timeMoment)] ?: return
        if (momentOverlay.tileOverlay == null) {
            createTileOverlay(timeMoment, momentOverlay)
        }

        cameraMoved = false
        momentOverlay.show()
    }

    /**
     * Returns the current moment while it is not fully loaded, otherwise the first other moment that is not loaded.
     */
    private fun getMissingOverlayMoment(): TimeMoment? {
        val overlay = getOverlays()[TileKeyFactory.keyForMoment(currentMoment)]
        if (overlay != null) {
            if (overlay.loaded.value && isMomentReady(currentMoment ?: error("Required value was null."))) {
                for (timeMoment in timeMoments) {
                    if (timeMoment != currentMoment && !isMomentReady(timeMoment)) {
                        return timeMoment
                    }
                }
                return null
            }
            return currentMoment
        }
        // The current moment must always have an overlay; reaching here throws.
        throw IllegalStateException("Current overlay can't be null overlayCount=\$${getOverlays().size}, $currentMoment, momentCount=${timeMoments.size}")
    }

    /**
     * Capabilities cached on tileLoader are reused; only a first call loads them.
     */
    private fun ensureCapabilities() {
        if (tileLoader.capabilities == null) {
            loadCapabilities()
            return
        }
        applyCapabilities(tileLoader.capabilities)
    }

    /**
     * Must only be called with no timer running; ensureIdleTimer guards this.
     */
    private fun startIdleTimer() {
        TraceLog.d(TAG, "startIdleTimer")
        check(idleTimer == null)
        val timer = Timer(IDLE_CHECK_PERIOD)
        idleTimer = timer
        timer.onTick.add(idleTimerListener)
        timer.start()
    }

    private fun ensureIdleTimer() {
        if (idleTimer != null) return
        startIdleTimer()
    }

    private fun getVisibleRegion(): VisibleRegion {
        return map.visibleRegion
    }

    private fun startPlayback() {
        startPlaybackTimer()
        val momentIndex = timeMoments.indexOf(currentMoment)
        frameIndexEvent.dispatch(momentIndex)
    }

    /**
     * Lists tiles west to east and north to south at the current zoom; e.g. x 3..4 and y 5..6 give
     * 4 tiles. A rounded zoom of 0 or a range of at most one tile gives an empty list, so every
     * caller treats the view as having no tiles.
     */
    private fun getVisibleTiles(): List<TileCoord> {
        if (map.cameraPosition.zoom.roundToInt() == 0) {
            return emptyList()
        }
        val tileRange = TileMath.tileRange(getVisibleRegion().bounds, getCurrentZoom())
        val northEast = tileRange.northEast
        val southWest = tileRange.southWest

        val list = mutableListOf<TileCoord>()
        for (x in southWest.x..northEast.x) {
            for (y in northEast.y..southWest.y) {
                list.add(TileCoord(x, y, getCurrentZoom()))
            }
        }
        val isDegenerateTileRange = list.isEmpty() || list.size == 1
        if (isDegenerateTileRange) {
            return emptyList()
        }
        return list
    }

    private fun startPlaybackTimer() {
        check(playbackJob == null)
        launchPlaybackTimer()
    }

    /**
     * Integer zoom of the live camera, which can differ from currentZoom until
     * dispatchCameraChange runs.
     */
    private fun getCurrentZoom(): Int {
        return TileMath.zoomOf(map.cameraPosition.zoom)
    }

    /**
     * The stop signal and timer cancel happen only while playing; playing is cleared in every
     * case.
     */
    private fun stopPlayback() {
        if (playing) {
            TraceLog.i(TAG, "stop")
            stopSignal.dispatch()
            cancelPlaybackTimer()
        }
        playing = false
    }

    /**
     * The live moment must be applied first because onCapabilitiesLoaded shows currentMoment. The
     * loading overlay is hidden only when overlays were added.
     */
    private fun applyCapabilities(response: CapabilitiesData?) {
        timeMoments.clear()

        if (!applyLiveMoment(response)) {
            loadingStateProperty.value = LoadingState.error()
            return
        }

        if (onCapabilitiesLoaded(response)) {
            val loadingOverlay = loadingOverlay
            loadingOverlay?.isVisible = false
            performAfterOverlaysAdded()
        }
    }

    /**
     * Does nothing once playback stopped or when no other moment is ready, so the shown frame
     * stays until one is.
     */
    private fun switchAnimationFrame() {
        if (!playing) {
            TraceLog.d(TAG, "switchAnimationFrame: run: playback stopped")
            return
        }

        val currentTimeMomentIndex = timeMoments.indexOf(currentMoment)
        val nextIndexToShow = findNextReadyMoment()
        if (nextIndexToShow == currentTimeMomentIndex) {
            TraceLog.d(TAG, "switchAnimationFrame: run: no frames loaded yet. Skipping ...")
            return
        }
        TraceLog.d(TAG, "switchAnimationFrame: switching: currentIndex=%d, indexToShow=%d", currentTimeMomentIndex, nextIndexToShow)
        hideCurrentTimeMomentOverlay()
        currentMoment = timeMoments[nextIndexToShow]
        refreshCurrentOverlay()
        frameIndexEvent.dispatch(nextIndexToShow)
    }

    /**
     * Any null along the result chain leaves null capabilities, which applyLiveMoment turns into
     * the error state.
     */
    private fun applyLoadTaskResult(task: CapabilitiesLoadTask) {
        loadedSignal.dispatch()
        val capabilities = task.getResult()?.getCapabilities()
        val caps = capabilities?.getCapabilitiesData()
        tileLoader.capabilities = caps
        applyCapabilities(tileLoader.capabilities)
    }

    private fun hasLoadingOverlays(): Boolean {
        var count = 0
        for (overlay in getOverlays().values) {
            if (overlay.isLoading()) {
                ++count
            }
        }
        return count > 0
    }

    private fun hideCurrentTimeMomentOverlay() {
        hideMomentOverlay(currentMoment)
    }

    /**
     * Logged under the analytics source id, with the action as the only parameter.
     */
    private fun trackAction(action: String) {
        Analytics.logEvent(getAnalyticsSource().id, mapOf("action" to action))
    }

    private fun hideMomentOverlay(timeMoment: TimeMoment?) {
        TraceLog.d(TAG, "hideOverlay: moment=$timeMoment")
        val momentOverlay = getOverlays()[TileKeyFactory.keyForMoment(timeMoment)]
        if (momentOverlay == null) {
            TraceLog.d(TAG, "hideOverlay: overlay NOT found!")
            return
        }
        momentOverlay.hide()
    }

    /**
     * Reloads every tile in the ERROR state across all moments, not only the touched one, then
     * resets the touched tile's overlay to redraw it.
     */
    private fun invalidateErrorTiles(touchedTile: RadarTile) {
        TraceLog.i(TAG, "invalidateErrorTiles: tileParams=$touchedTile")
        scope.launch { loadingStartedSignal.dispatch("refresh") }
        for (key in tileDataByKey.keys) {
            val tileData = tileDataByKey[key] ?: error("Required value was null.")
            val tileParams = tileData.params
            if (tileRegistry.getState(tileParams) === TileLoadState.ERROR) {
                tileLoader.reload(tileParams)
            }
        }
        resetTileOverlay(touchedTile.timeMoment)
    }

    private fun isCurrentOverlayLoading(): Boolean {
        val overlay = getCurrentOverlay() ?: return false
        return overlay.isLoading()
    }

    /**
     * Needs the remote flag and a current zoom inside the layer's extent; e.g. extent 4..7 at zoom
     * 8 gives false. Capabilities, image data and extent must exist or this throws.
     */
    private fun shouldLoadHighResTiles(timeMoment: TimeMoment): Boolean {
        if (!YoModel.remoteConfig.getBoolean("radar_load_high_res_tiles")) return false
        val capabilities = tileLoader.capabilities ?: error("Required value was null.")
        val imageData = capabilities.getImageData(timeMoment.layer.id) ?: error("Required value was null.")
        val extent = imageData.getExtent() ?: error("Required value was null.")
        val currentZoom = getCurrentZoom()
        return currentZoom <= extent.maxZoom && currentZoom >= extent.minZoom
    }

    private fun isMomentReady(timeMoment: TimeMoment): Boolean {
        return areAllTilesLoaded(timeMoment)
    }

    /**
     * Tiles that ended in error count as finished, a tile with no data means not ready, and an
     * empty visible list counts as all loaded.
     */
    private fun areAllTilesLoaded(timeMoment: TimeMoment): Boolean {
        val tiles: List<TileCoord> = getVisibleTiles()
        for (tile in tiles) {
            val tileParams = TileParams(tile, timeMoment, timeMoment.layer)
            val tileData = tileLoader.getTileData(tileParams) ?: return false
            if (!tileData.isLoaded() && !tileData.isError()) {
                return false
            }
        }
        return true
    }

    /**
     * A task that is already finished is applied at once; otherwise the result is applied on
     * finish unless the controller was disposed by then.
     */
    private fun loadCapabilities() {
        AppInitializer.ensureInitialized()
        loadingStartedSignal.dispatch("caps")
        val loadTask = YoModel.radar.load()
        if (loadTask.isFinished) {
            applyLoadTaskResult(loadTask)
            return
        }
        loadTask.onFinishSignal.add {
            if (destroyed) return@add
            applyLoadTaskResult(loadTask)
        }
    }

    /**
     * Creates the time moment of the current capabilities time and makes it the current one.
     */
    private fun applyLiveMoment(capabilities: CapabilitiesData?): Boolean {
        if (capabilities == null) {
            TraceLog.w(TAG, "onCapabilitiesLoaded: caps null")
            loadingStateProperty.value = LoadingState.error()
            return false
        }
        val radarSource = getRadarLayer()
        val imageData = capabilities.getImageData(radarSource.id)
        val times = imageData?.getTimes()
        if (imageData != null && times != null) {
            if (times.getCurrent() == null) {
                TraceLog.w(TAG, "onCapabilitiesLoaded: current time null")
                loadingStateProperty.value = LoadingState.error()
                return false
            }
            val available = times.getAvailable() ?: return false
            val current = times.current
            if (current > available.lastIndex) {
                TraceLog.w(TAG, "onCapabilitiesLoaded: imageData date null for future positions")
                return false
            }
            val time = TimeUtils.parseTime(available[current])
            val timeMoment = TimeMoment(time, radarSource)
            timeMoment.isVisible = true
            defaultMoment = timeMoment
            currentMoment = timeMoment
            return true
        }
        TraceLog.w(TAG, "onCapabilitiesLoaded: no image data for layer ${radarSource.id}")
        loadingStateProperty.value = LoadingState.error()
        return false
    }

    /**
     * Loads frames from the current index forward. A remote preload count of -1 means every later
     * frame. E.g. 12 moments, current 4 and count 3 give min(11, 7) = 7, so moments 4 to 7 load.
     * Earlier moments are left for playback to request.
     */
    private fun loadInitialTiles() {
        TraceLog.d(TAG, "loadInitialTiles")
        val currentTimeMomentIndex = timeMoments.indexOf(currentMoment)
        var lastRefreshedTimeMomentIndex = timeMoments.size - 1
        val framesToLoadCount = YoModel.remoteConfig.getLongParameter("radar_preload_frame_count").toInt()
        if (framesToLoadCount != -1) {
            // load less than all frames, num of preloaded frames is set
            lastRefreshedTimeMomentIndex = min(lastRefreshedTimeMomentIndex, framesToLoadCount + currentTimeMomentIndex)
        }
        val visibleTiles = getVisibleTiles()
        for (index in currentTimeMomentIndex..lastRefreshedTimeMomentIndex) {
            val timeMoment = timeMoments[index]
            val overlay = getOverlays()[TileKeyFactory.keyForMoment(timeMoment)] ?: error("Required value was null.")
            // Only overlays neither loaded nor already loading are requested; a stale current
            // overlay is only logged.
            if (!overlay.loaded.value && !overlay.isLoading()) {
                requestTimeMomentTiles(timeMoment, visibleTiles)
            } else if (currentMoment == timeMoment && overlay.isStale()) {
                TraceLog.d(TAG, "loadInitialTiles: overlay loaded. Resetting overlay ...")
            }
        }
    }

    /**
     * Only overlays that have a map tile overlay are marked; onTileDataLoaded resets them once the
     * current zoom is fully loaded.
     */
    private fun markOverlaysForReload() {
        for (overlay in getOverlays().values) {
            if (!overlay.isInvalidated && overlay.tileOverlay != null) {
                overlay.isInvalidated = true
            }
        }
    }

    /**
     * Moves mark every overlay for reload. A zoom change stops playback and notifies zoomListener.
     * Every camera event counts as interaction for the idle timer.
     */
    private fun dispatchCameraChange(cameraPosition: CameraPosition) {
        if (cameraPosition.target != lastCameraTarget) {
            if (!cameraMoved) {
                TraceLog.i(TAG, "onCameraChange: pos=${cameraPosition.target}")
            }
            lastCameraTarget = cameraPosition.target
            cameraMoved = true
            markOverlaysForReload()
        }
        val newZoom = TileMath.zoomOf(cameraPosition.zoom)
        // When the map cannot enforce minZoom itself, the camera is snapped back with the listener
        // detached so the move does not re-enter this method.
        if (!map.supportsSettingMinMaxZoom && newZoom < map.minZoom) {
            val target = cameraPosition.target
            map.setOnCameraChangeListener(null)
            map.moveCamera(target, map.minZoom)
            installCameraListener()
            return
        }

        val zoomChanged = newZoom != currentZoom
        if (zoomChanged) {
            zoomListener?.invoke(newZoom)
            TraceLog.i(TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", currentZoom, newZoom, cameraPosition.zoom, zoomChanged)
            currentZoom = newZoom
            stopPlayback()
            // Zooming out below the creation zoom drops the pending preload of the other frames.
            if (newZoom < initialZoom) {
                pendingCallback = null
            }
            check(timeMoments.indexOf(currentMoment) != -1) { "Current moment index -1, current=$currentMoment, momentCount=${timeMoments.size}" }
        }
        lastInteractionTime = Clock.now()
        if (!playing) {
            ensureIdleTimer()
        }
    }

    private fun onLiveOverlayLoaded() {
        loadingStateProperty.value = LoadingState.success()
    }

    /**
     * Needs a moment flagged visible; without one it returns after starting the idle timer,
     * leaving the loading state unchanged and no preload pending.
     */
    private fun performAfterOverlaysAdded() {
        TraceLog.d(TAG, "performAfterOverlaysAdded: time moments count ${timeMoments.size}")
        ensureIdleTimer()

        val timeMoment = timeMoments.firstOrNull { it.isVisible } ?: return
        loadingStateProperty.value = LoadingState.idle()
        showOverlay(timeMoment)
        pendingCallback = { loadInitialTiles() }
    }

    /**
     * Only debug builds create it; the provider is kept for dispose.
     */
    private fun ensureDebugOverlay() {
        if (BuildConfig.DEBUG && debugTileOverlayProvider == null) {
            val provider = DebugTileOverlay()
            debugTileOverlayProvider = provider
            val options = TileOverlayOptions(provider, 0.5f, true, "debug")
            debugTileOverlay = map.addTileOverlay(options)
        }
    }

    /**
     * Adds moment overlay for specific moment.
     * @return `true` if the overlay was added.
     */
    private fun addOverlay(timeMoment: TimeMoment, visible: Boolean): Boolean {
        TraceLog.i(TAG, "addOverlayWrapper: time=${timeMoment.getTime()}, visible=${visible}")
        timeMoments.add(timeMoment)
        if (timeMoments.size > 1) {
            timeMoments.sortWith(compareBy { it.time })
        }
        val overlay = RadarOverlay(timeMoment.toString(), areAllTilesLoaded(timeMoment))
        if (visible) {
            createTileOverlay(timeMoment, overlay)
        }
        getOverlays()[TileKeyFactory.keyForMoment(timeMoment)] = overlay
        if (timeMoment.isVisible) {
            overlay.loaded.onChange { loaded ->
                if (loaded) {
                    onLiveOverlayLoaded()
                }
            }
        }

        return true
    }

    /**
     * While the current overlay loads, the timer keeps ticking. Otherwise the timer stops and
     * stale visible tiles are swapped for high-res ones; a later interaction or tile load restarts
     * the timer.
     */
    private fun performWhenIdle() {
        TraceLog.d(TAG, "performWhenIdle")
        val currentOverlay = getCurrentOverlay()
        if (currentOverlay != null) {
            if (isCurrentOverlayLoading()) {
                TraceLog.d(TAG, "performWhenIdle: tiles loading")
                return
            }
            cancelIdleTimer()
            val timeMoment = currentMoment ?: error("Required value was null.")
            if (shouldLoadHighResTiles(timeMoment)) {
                val tileParams = collectHighResTileParams()
                if (!tileParams.isEmpty()) {
                    requestHighResTiles(tileParams)
                }
            }
        }
    }

    /**
     * Does nothing while there is no current moment.
     */
    fun resetCurrentOverlay() {
        val timeMoment = currentMoment
        if (timeMoment != null) {
            resetTileOverlay(timeMoment)
        }
    }

    fun setLoadingTileImage(bytes: ByteArray) {
        tileLoader.setLoadingTileImage(bytes)
    }

    fun setErrorTileImage(bytes: ByteArray) {
        tileLoader.setErrorTileImage(bytes)
    }

    /**
     * Throws when there is no current moment or overlay; otherwise logs each visible tile with its
     * loader data and registry state.
     */
    fun dumpState() {
        val timeMoment = currentMoment ?: error("Required value was null.")
        TraceLog.d(TAG, "dumpState: currentMoment$timeMoment")
        val currentOverlay = getCurrentOverlay() ?: error("Required value was null.")
        TraceLog.d(TAG, "dumpState: current overlay $currentOverlay")
        val visibleTiles = getVisibleTiles()
        TraceLog.d(TAG, "dumpState: visible tiles ${visibleTiles.size}")
        for (tileCoord in visibleTiles) {
            val tileParams = TileParams(tileCoord, timeMoment, timeMoment.layer)
            TraceLog.d(TAG, "dumpState: tile $tileParams")

            TraceLog.d(TAG, "dumpState: tile data ${tileLoader.getTileData(tileParams)}")
            TraceLog.d(TAG, "dumpState: registry data ${tileRegistry.getState(tileParams)}")
        }
    }

    fun setZoomListener(listener: ((Int) -> Unit)?) {
        zoomListener = listener
    }

    /**
     * Returns the radar tile at the given point.
     */
    fun getTileDataAt(point: GeoPoint, region: GeoBounds): RadarTile? {
        val tileCoord = TileMath.tileAt(point, region, getCurrentZoom()) ?: return null

        val timeMoment = currentMoment ?: error("Required value was null.")
        val params = TileParams(tileCoord, timeMoment, timeMoment.layer)
        val tileData = tileLoader.getTileData(params) ?: return null
        return RadarTile(params, tileData.data)
    }

    /**
     * Public entry point; capabilities are loaded only after the loading overlay reports a
     * non-zero zoom.
     */
    fun showOverlays() {
        TraceLog.i(TAG, "showOverlays")
        loadingStateProperty.value = LoadingState.loading()
        showLoadingOverlayThenLoadTask { ensureCapabilities() }
    }

    fun getLoadingState(): BooleanProperty<LoadingState> {
        return loadingStateProperty
    }

    /**
     * Only the United States with variant 0 is reported as the NWS source; every other case is
     * reported as the other source.
     */
    fun getAnalyticsSource(): RadarSourceType {
        return when (locationCategory) {
            LocationCategory.UNITED_STATES -> if (radarVariant == 0) RadarSourceType.NWS_RADAR else RadarSourceType.FORECA
            else -> RadarSourceType.FORECA
        }
    }

    /**
     * Returns the live list itself, so callers see the reordering from addOverlay and the clears
     * done by applyCapabilities and dispose.
     */
    fun getTimeMoments(): MutableList<TimeMoment> {
        return timeMoments
    }

    /**
     * Switches time moment and shows current overlay
     */
    fun switchTimeMoment(timeMoment: TimeMoment) {
        TraceLog.i(TAG, "switchTimeMomentAndOverlay: moment=$timeMoment, currentMoment=$currentMoment")
        stopPlayback()
        if (timeMoment == currentMoment) {
            return
        }
        hideMomentOverlay(currentMoment)
        currentMoment = timeMoment
        showOverlay(timeMoment)

        lastInteractionTime = Clock.now()
        ensureIdleTimer()
    }

    /**
     * Shows or hides debug overlay.
     */
    fun toggleDebugOverlay() {
        val overlay = debugTileOverlay
        if (overlay == null) {
            ensureDebugOverlay()
        } else {
            overlay.isVisible = !overlay.isVisible
        }
    }

    /**
     * Capped at map.maxZoom; e.g. at zoom 6 with a max of 6 the camera stays at 6.
     */
    fun zoomIn() {
        val zoom = (getCurrentZoom() + 1).coerceAtMost(map.maxZoom)
        TraceLog.i(TAG, "zoomIn: zoom to $zoom")
        val cameraPosition = map.cameraPosition
        map.moveCamera(cameraPosition.target, zoom)
    }

    /**
     * Floored at 1, not map.minZoom; where the map cannot enforce minZoom, dispatchCameraChange
     * snaps the camera back.
     */
    fun zoomOut() {
        val zoom = (getCurrentZoom() - 1).coerceAtLeast(1)
        TraceLog.i(TAG, "zoomOut: zoom to %d", zoom)
        val cameraPosition = map.cameraPosition
        map.moveCamera(cameraPosition.target, zoom)
    }

    fun isPlaying(): Boolean {
        return playing
    }

    /**
     * Counts as interaction, so high-res loading waits IDLE_TIMEOUT after a pause.
     */
    fun onPauseClick() {
        TraceLog.i(TAG, "onPauseClick")
        stopPlayback()
        ensureIdleTimer()
        lastInteractionTime = Clock.now()
    }

    /**
     * Playing twice throws. The idle timer is cancelled so high-res loading cannot start during
     * playback.
     */
    fun onPlayClick() {
        TraceLog.i(TAG, "onPlayClick")
        check(!playing) { "Already playing" }
        if (playing) return
        trackAction("play")
        playing = true
        cancelIdleTimer()
        playSignal.dispatch()
        startPlayback()
    }

    /**
     * Idle ticks are ignored until onResume.
     */
    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
        // Runs the idle work straight away instead of waiting for the next timer tick.
        scope.launch { performWhenIdle() }
    }

    fun retryErrorTiles(touchedTileParams: RadarTile) {
        invalidateErrorTiles(touchedTileParams)
    }

    /**
     * The scope is cancelled first so queued coroutines never run. Loader callbacks are detached
     * before the loader is disposed. destroyed is set last, and the listeners that can still fire
     * check it.
     */
    fun dispose() {
        zoomListener = null
        scope.cancel()
        cancelIdleTimer()
        playSignal.dispose()
        stopSignal.dispose()
        frameIndexEvent.dispose()
        stopPlayback()
        tileLoader.listener = null
        tileLoader.dispose()
        removeOverlays()
        removeOverlayData()
        // Only loaded tiles stay in the shared store before it is flushed.
        tileStore.removeIf(object : TileStore.Filter {
            override fun accept(tileData: TileData): Boolean {
                return !tileData.isLoaded
            }
        })
        tileStore.flush()
        map.dispose()
        loadingStateProperty.dispose()
        loadingStartedSignal.dispose()
        loadedSignal.dispose()
        tileDataByKey.clear()
        debugTileOverlayProvider?.dispose()
        destroyed = true
    }

    fun stop() {
        stopPlayback()
    }

    /**
     * Overlay keys are the moment's string form, so moments with equal strings share one overlay
     * and a null moment maps to "null".
     */
    companion object TileKeyFactory {
        private const val TAG = "YoRadar::TileOverlayController"

        /**
         * Quiet time in ms after the last interaction before idle work may run.
         */
        private const val IDLE_TIMEOUT = 2000L

        /**
         * Idle timer tick period in ms.
         */
        private const val IDLE_CHECK_PERIOD = 300L

        private fun keyForMoment(timeMoment: TimeMoment?): String {
            return timeMoment.toString()
        }
    }
}
