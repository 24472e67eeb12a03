/*
 * Shows a radar screen that reads location and endpoint arguments, builds a map adapter and, once
 * the map reports ready, creates a tile overlay controller that loads radar frames over it. The
 * timeline seek bar, play buttons and time badge follow the overlay through its signals: the
 * overlay reports frame index, play, stop and loading changes, and user drags on the timeline
 * switch frames and pause or resume playback. A separate weather controller loads data for the
 * same location, and the timeline's state is derived from both the tile loading state and that
 * weather load state. resolvedLocationId and apiBaseUrl are lateinit values set by readArguments,
 * so view setup depends on that deferred callback having run first. Handlers that use
 * mapProjection or tileOverlayController depend on onMapReady having run, and onDestroyView tears
 * down the banner, overlay, touch wiring, map and weather controller.
 */
package yo.radar.ui

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.ArrayList
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import rs.core.MpLogger
import rs.core.p
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import animation.FadeAnimator
import app.menu2.YoFragment
import debug.Assert as Asserts
import config.RadarConfigurator
import app.util.AdsState
import app.util.DeferredTask
import report.ErrorReporter
import app.map.tiles.TileScreenBounds
import app.background.AppHost
import i18n.Localizer
import loading.LoadState
import app.state.LoadingState
import app.location.LocationRepository
import app.location.LocationSelector
import app.provider.MapFactories
import app.map.GeoPoint
import app.map.MapApi
import app.map.MapProjection
import app.map.MarkerOptions
import app.map.ScreenPoint
import overlay.OverlayStyles
import config.FeatureFlags
import app.radar.frames.LocationCategory
import app.radar.frames.LocationCategoryResolver
import app.radar.frames.RadarSourceType
import app.radar.frames.RadarTile
import app.radar.frames.TileOverlayController
import net.bridatro.AuthenticationProvider
import net.bridatro.RadarApiClient
import net.bridatro.RadarProvider
import app.res.BoolResources
import app.res.ColorRes
import app.thumbnail.DimenResources
import app.thumbnail.DrawableResources
import app.thumbnail.StyleResources
import runtime.AppRuntime
import app.display2.StringPairFormatter
import forecast.ForecastRequestFactory as DefaultTileOverlayFactory
import tilestate.TileState
import time.TimeUtils
import timeline.SeekBarValue
import app.util.TraceLog
import app.ui.intent.getRequiredString
import app.ui.intent.DimensionUtils
import app.ui.intent.getRequiredDrawable
import app.android.ext.doOnLayout
import app.android.ext.setVisibleOrGone
import app.android.ext.tint
import evlarex.EvlaRexController

/**
 * Lives for one view at a time: onDestroyView disposes everything built in onViewCreated and
 * onMapReady, and a later onStart builds the map again.
 */
class RadarFragment : YoFragment() {
    /**
     * Starts from the lat/long arguments and is replaced by the GPS or home location when no
     * resolved id is passed; it is used as the camera center and the marker position.
     */
    lateinit var userLocation: GeoPoint
    /**
     * Placeholder until readArguments resolves the category from the chosen location; it selects
     * the radarApi value and is passed to the overlay controller.
     */
    private var locationCategory: LocationCategory = LocationCategory.UNITED_STATES
    /**
     * Location id used for the weather controller's selector; it comes from the argument when
     * present, otherwise from the home id.
     */
    private lateinit var resolvedLocationId: String
    /**
     * Base URL from the arguments, possibly downgraded from https to http in readArguments; used
     * for the radar API client.
     */
    private lateinit var apiBaseUrl: String
    private lateinit var map: MapApi
    private lateinit var mapTouchInterceptView: MapTouchInterceptView
    private lateinit var controlBar: RadarTimeControlBar
    /**
     * Points to whichever play button is active: the separate top button in portrait, or the
     * control bar's embedded button in landscape.
     */
    private lateinit var playButton: RadarPlayButton
    private lateinit var separatePlayButton: RadarPlayButton
    private lateinit var timeBadge: TextView
    /**
     * Portrait control bar legend or landscape bottom legend; layoutControlWrapper makes it
     * visible again in landscape.
     */
    private lateinit var myLegendSection: View
    private lateinit var timeControlTouchInterceptor: View
    /**
     * True between onMapReady and onDestroyView; onStart only calls createMapAndLoadAsync while it
     * is false.
     */
    private var mapLoaded = false
    /**
     * Set in onDestroyView; setTimelineProgress and onTimelineChanged return early once it is
     * true, so late overlay callbacks don't touch the torn-down views.
     */
    private var destroyed = false
    /**
     * Starts true and tracks onStart/onStop; its value is copied into the banner controller's
     * isWindowStopped flag.
     */
    private var stopped = true
    /**
     * Either 0 or 1, chosen in readArguments from the location category and remote config, and
     * passed to TileOverlayController.
     */
    private var radarApi = 1
    private var bannerController: AndroidBannerController? = null
    private lateinit var evlaRexController: EvlaRexController
    /**
     * Only assigned here; when true, onMapReady installs an authentication provider on the API
     * client.
     */
    private var useAuthentication = false
    /**
     * Set by hasInterceptingTile when a touch lands on an error tile, then read and cleared by
     * onInterceptedTouch.
     */
    private var interceptedTile: RadarTile? = null
    private lateinit var mapProjection: MapProjection
    private lateinit var tileOverlayController: TileOverlayController
    /**
     * Remembers which button already has play/pause handlers, so repeated calls to
     * setupTimelineControls don't add duplicate listeners.
     */
    private var playHandlersButton: RadarPlayButton? = null

    init {
        // Not retained, so a rotation recreates the fragment and every orientation-dependent view
        // is chosen again.
        setRetainInstance(false)
        logTag = "RadarFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Argument parsing waits for the app host to be ready; any lateinit field it sets throws
        // if it is read before this callback runs.
        AppHost.readinessChecker.runWhenReady(object : Runnable {
            override fun run() {
                readArguments()
            }
        })
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.radar_fragment, container, false)
        // System bar insets become margins on the root view and are consumed, so child views
        // receive no further insets.
        ViewCompat.setOnApplyWindowInsetsListener(fragmentView) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val layoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = insets.top
            layoutParams.leftMargin = insets.left
            layoutParams.bottomMargin = insets.bottom
            layoutParams.rightMargin = insets.right
            v.setLayoutParams(layoutParams)
            WindowInsetsCompat.CONSUMED
        }
        return fragmentView
    }

    /**
     * Chooses the location in priority order: an explicit resolved id (keeping the lat/long
     * arguments), else a GPS fix when geo is on, permitted and enabled, else the home location's
     * coordinates. It then derives the category, the radar API, the base URL and the global radar
     * configuration.
     */
    private fun readArguments() {
        String(ByteArray(0), Charsets.UTF_8)
        val arguments = requireArguments()
        val model = YoModel
        val locationManager = model.locationManager
        // Fallback coordinates apply only when the keys are absent; createArguments leaves them
        // out when given NaN.
        val latitude = requireArguments().getDouble("extra_lat", 40.705311)
        val longitude = requireArguments().getDouble("extra_long", -74.2581954)
        userLocation = GeoPoint(latitude, longitude)
        // A missing home location is fatal: the home id is recorded for the error report and the
        // exception propagates out of the ready callback.
        var locationInfo = LocationRepository.findById(locationManager.getHomeId())
        if (locationInfo == null) {
            ErrorReporter.put("homeId", locationManager.getHomeId())
            throw IllegalStateException("homeInfo not found")
        }
        val extraLocationId = arguments.getString("extra_resolved_location_id")
        if (extraLocationId != null) {
            resolvedLocationId = extraLocationId
        } else {
            var locationLatitude: Double
            var locationLongitude: Double
            if (locationManager.isGeoOn() && FeatureFlags.isLocationPermitted && Asserts.isLocationEnabled(requireContext())) {
                val geoLocationInfo = locationManager.gpsLocator
                locationLatitude = geoLocationInfo.latitude
                locationLongitude = geoLocationInfo.longitude
            } else {
                // NaN marks that no GPS fix was used; the check below also catches a locator that
                // itself reports a NaN latitude.
                locationLatitude = Double.NaN
                locationLongitude = Double.NaN
            }
            if (locationLatitude.isNaN()) {
                val earthPosition = locationInfo.dataSource
                locationLatitude = earthPosition.latitude
                locationLongitude = earthPosition.longitude
            }
            resolvedLocationId = locationManager.getHomeId()
            userLocation = GeoPoint(locationLatitude, locationLongitude)
        }
        // A missing resolved location is reported but not fatal; locationInfo then stays the home
        // info, so the category comes from home.
        val resolvedLocationInfo = LocationRepository.findById(resolvedLocationId)
        if (resolvedLocationInfo == null) {
            ErrorReporter.put("EXTRA_RESOLVED_LOCATION_ID", arguments.getString("extra_resolved_location_id"))
            ErrorReporter.put("resolvedLocationId", resolvedLocationId)
            ErrorReporter.reportException(IllegalStateException("location not found"))
        } else {
            locationInfo = resolvedLocationInfo
        }
        locationCategory = LocationCategoryResolver.resolve(locationInfo)
        // Outside the US the value is always 1; for the US it is 0 unless the remote flag
        // "foreca_radar_us_enabled" is true, which makes it 1 again.
        radarApi = 1
        if (locationCategory == LocationCategory.UNITED_STATES) {
            radarApi = 0
            if (model.remoteConfig.getBoolean("foreca_radar_us_enabled")) {
                radarApi = 1
            }
        }

        val baseUrl = checkNotNull(arguments).getRequiredString("extra_base_url")
        val secureBaseUrl = if (!model.remoteConfig.isHttpsBroken()) baseUrl else null
        apiBaseUrl = secureBaseUrl ?: baseUrl.replace("https://", "http://", false)

        val networkIdEx = checkNotNull(arguments).getRequiredString("extra_network_id")
        val contentProviderId = checkNotNull(arguments).getRequiredString("extra_content_provider_id")
        // Global radar configuration gets the same endpoint and ids before the map builds its own
        // API client in onMapReady.
        RadarConfigurator.configure(apiBaseUrl, networkIdEx, contentProviderId)

        ErrorReporter.log(StringPairFormatter.joinPairs(
            "radarApi=", radarApi.toString(),
            "locationCat=", locationCategory.toString(),
            "locationId=", resolvedLocationId
        ))
    }

    /**
     * Marks the fragment destroyed first so late callbacks bail out, then releases the banner,
     * overlay, touch wiring, map and weather controller. isInitialized guards cover parts that
     * exist only after the map became ready.
     */
    override fun onDestroyView() {
        TraceLog.log("YoRadar::RadarFragment", "onDestroyView")
        destroyed = true
        val controller: BannerController? = bannerController
        if (controller != null) {
            controller.dispose()
        }
        bannerController = null
        ErrorReporter.put("myIsDestroyed", true)
        if (::tileOverlayController.isInitialized) {
            tileOverlayController.dispose()
        }
        // The intercept view outlives nothing here, but clearing its signal and filter drops its
        // references to this fragment's handlers.
        mapTouchInterceptView.touchSignal.removeAll()
        mapTouchInterceptView.touchFilter = null
        if (::map.isInitialized) {
            map.dispose()
        }
        // Reset so that the next onStart, with a fresh view, creates and loads the map again.
        mapLoaded = false
        if (::evlaRexController.isInitialized) {
            evlaRexController.dispose()
        }
        super.onDestroyView()
    }

    /**
     * The map is created at most once per view and only when the map service is available; when it
     * isn't, checkMapAvailable has already shown an error dialog and the map lifecycle call is
     * skipped.
     */
    override fun onStart() {
        super.onStart()
        var ok = checkMapAvailable()
        if (!mapLoaded && ok) {
            map.createMapAndLoadAsync(R.id.map)
        }
        stopped = false
        if (bannerController != null) {
            bannerController!!.isWindowStopped = stopped
        }
        if (ok) map.onStart()
    }

    override fun onStop() {
        // Stopping halts overlay playback, and the button is returned to its play state so it
        // matches after a restart.
        if (::tileOverlayController.isInitialized) {
            tileOverlayController.stop()
        }
        if (::controlBar.isInitialized) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        map.onStop()
        stopped = true
        if (bannerController != null) {
            bannerController!!.isWindowStopped = stopped
        }
        super.onStop()
    }

    /**
     * Setup order matters: the map adapter and its one-shot ready handler come first, then the
     * legend and control bar (which fix timeBadge and playButton), then the weather controller,
     * then the badge background, which needs timeBadge.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val buyButton = findViewByIdSafe(R.id.buy_button) as Button
        buyButton.setVisibleOrGone(false)
        val activity = requireActivity()
        map = MapFactories.getMapFactory().createAdapter(activity)
        // The ready event fires once; any value other than true counts as failure, and
        // onMapAvailable then does nothing.
        map.onMapReady.once { onMapAvailable(it == true) }
        mapTouchInterceptView = findViewByIdSafe(R.id.map_toch_intercept_view) as MapTouchInterceptView
        TraceLog.enabled = true
        TraceLog.verbose = AdsState.debugEnabled
        TraceLog.log("YoRadar::RadarFragment", "onCreate: api url: %s", apiBaseUrl)
        if (AdsState.debugEnabled) {
            findViewByIdSafe(R.id.debug_info).setVisibility(View.VISIBLE)
        }
        // The progress bar starts hidden; onLoadingStarted shows it when the overlay begins
        // loading tiles.
        setLoading(false)
        separatePlayButton = findViewByIdSafe(R.id.top_button) as RadarPlayButton
        separatePlayButton.setVisibleOrGone(!isLandscape)
        // Default for portrait; setupControlBar replaces it with the control bar's own button in
        // landscape.
        playButton = separatePlayButton

        myLegendSection = findViewByIdSafe(R.id.control_bar_legend)
        if (isLandscape) myLegendSection = findViewByIdSafe(R.id.landscape_mode_bottom_legend)
        myLegendSection.setVisibility(View.VISIBLE)

        setupLegend(myLegendSection)
        setupControlBar()

        initEvlaRex()
        // The badge gets a tinted copy of the rounded-rect drawable, so other users of that
        // resource keep their color.
        applyBackground(timeBadge, activity.getRequiredDrawable(R.drawable.ic_round_rect), ContextCompat.getColor(activity, ColorRes.badgeBackground))

        val timeLineBar = controlBar.getTimeLineSeekBar()

        val touchInterceptView = findViewByIdSafe(R.id.touch_interceptor)
        // Forwards drags that start outside the play button to the timeline when it allows dragging.
        touchInterceptView.setOnTouchListener(object : View.OnTouchListener {
            // myIsPaused records whether the timeline accepted a drag at ACTION_DOWN, and
            // ACTION_MOVE drags only when it did. myIsMoving marks a gesture this listener owns,
            // and events other than DOWN are ignored unless it is set.
            private var myIsPaused = false
            private var myIsMoving = false
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.getAction() != MotionEvent.ACTION_DOWN && !myIsMoving) return false
                when (event.getAction()) {
                    MotionEvent.ACTION_DOWN -> {
                        // Touches on the play button or directly on the seek bar are left to those
                        // views.
                        if (!isOutsidePlayButton(event)) return false
                        if (controlBar.getTimeLineSeekBar().isTouchOnSeekBar(event)) return false
                        myIsMoving = true
                        myIsPaused = timeLineBar.canDrag()
                        // The gesture is still claimed when the timeline can't drag, so the
                        // following moves are swallowed until ACTION_UP.
                        if (!timeLineBar.canDrag()) return true
                        timeLineBar.startDrag()
                        timeLineBar.drag(event)
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (!myIsPaused) return true
                        timeLineBar.drag(event)
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        myIsMoving = false
                        myIsPaused = false
                        return true
                    }
                }
                return true
            }
        })

        timeControlTouchInterceptor = touchInterceptView
        playButton.disable()
        // A banner is shown only without an unlimited license and in portrait; the listener waits
        // for the first global layout so the banner gets a measured host view.
        var showAd = !isLicenseUnlimited() && !isLandscape
        if (showAd) {
            val listener: ViewTreeObserver.OnGlobalLayoutListener = BannerLayoutListener(view, this)
            view.getViewTreeObserver().addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * Read from the current configuration on each access, so it always reflects the live
     * orientation.
     */
    val orientation: Int get() = resources.configuration.orientation
    private val isLandscape get() = orientation == Configuration.ORIENTATION_LANDSCAPE

    fun attachBannerController(controller: AndroidBannerController?) {
        bannerController = controller
    }

    /**
     * Picks the time badge and play button for the current orientation, defers weather bar layout
     * until the bottom section has a size, and connects the timeline's two retry signals.
     */
    private fun setupControlBar() {
        controlBar = findViewByIdSafe(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = findViewByIdSafe(R.id.bottom_section)
        bottomSection.setVisibility(View.VISIBLE)
        timeBadge = findViewByIdSafe(R.id.portrait_time_badge) as TextView
        if (isLandscape) {
            timeBadge = findViewByIdSafe(R.id.landscape_time_badge) as TextView
        }
        val timeLineBar: TimeLineSeekBar = controlBar.getTimeLineSeekBar()
        val landscape = isLandscape
        controlBar.setPlayVisible(landscape)
        if (landscape) {
            playButton = controlBar.getPlayButton()
        }
        // Repeats the portrait-only visibility rule set in onViewCreated for the separate button.
        separatePlayButton.setVisibleOrGone(!isLandscape)

        // The weather bar can only be laid out once its parent has real dimensions, so the attach
        // step waits for the bottom section's layout.
        bottomSection.doOnLayout { attachEvlaRex(timeLineBar) }

        TraceLog.log("YoRadar::RadarFragment", "onRetry")
        // Timeline retry re-shows the tile overlays and recomputes the bar state; weather retry
        // reloads only the weather data.
        timeLineBar.retrySignal.add { onTimelineRetry() }
        timeLineBar.weatherRetrySignal.add { reloadEvlaRex() }
    }

    /**
     * Requires resolvedLocationId from readArguments. Weather loading starts immediately, and each
     * change event feeds updateTimeBarState through onWeatherStateChanged.
     */
    private fun initEvlaRex() {
        this.evlaRexController = EvlaRexController()
        this.evlaRexController.compactMode = isLandscape
        val locationSelector = LocationSelector(AppHost.model.locationManager, "radar")
        locationSelector.selectLocationDefault(resolvedLocationId)
        this.evlaRexController.location = locationSelector
        this.evlaRexController.changeEvent.add { onWeatherStateChanged(it) }
        this.evlaRexController.loadWeather()
    }

    /**
     * Runs on every successful tile load with more than one frame. The time zone comes from the
     * weather controller's current location, and checkNotNull throws if that location info is
     * absent.
     */
    private fun setupTimelineControls() {
        val timeLineBar = controlBar.getTimeLineSeekBar()
        timeLineBar.setState(TimeLineSeekBar.State.LOADED)
        val resolvedLocation = checkNotNull(evlaRexController.location.currentInfo)
        timeLineBar.timeZone = resolvedLocation.getTimeZone()
        setupTimeline()
        // Identity comparison, so handlers are attached once per button instance even when this
        // runs repeatedly.
        if (playHandlersButton !== playButton) {
            playHandlersButton = playButton
            playButton.playSignal.add { onPlayRequested() }
            playButton.pauseSignal.add { onPauseRequested() }
        }
        findViewByIdSafe(R.id.control_wrapper).requestLayout()
    }

    /**
     * Fills the timeline with one value per frame and starts it at the live frame. For example, 5
     * moments with the current one last give max 4, positions 0, 0.25, 0.5, 0.75 and 1.0, and
     * progress 4. Callers reach the loop only with more than one moment, so the divisor is never
     * zero.
     */
    private fun setupTimeline() {
        val timeLineBar = controlBar.getTimeLineSeekBar()
        val timeMoments = tileOverlayController.getTimeMoments()
        if (timeMoments.isEmpty()) return
        val liveLabel: String = Localizer.translate("LIVE")
        val liveIndex = timeMoments.indexOfFirst { it.isCurrent }
        timeLineBar.setMax(timeMoments.size - 1)
        val values = ArrayList<SeekBarValue>()
        val timeZoneInfo = checkNotNull(evlaRexController.location.currentInfo)
        for (i in timeMoments.indices) {
            val moment = timeMoments[i]
            val t = if (moment.isCurrent) {
                liveLabel
            } else {
                TimeLineSeekBar.formatTime(TimeUtils.toLocalTime(moment.getTime(), timeZoneInfo.getTimeZone()))
            }
            values.add(SeekBarValue(t, moment.isCurrent, moment.getTime(), i.toFloat() / (timeMoments.size - 1)))
        }
        timeLineBar.setValues(values)
        timeLineBar.setProgress(liveIndex)
        timeLineBar.setProgressChangeListener(object : TimeLineSeekBar.ProgressChangeListener {
            // Skips repeated progress values; because it starts at 0, an initial progress of 0 is
            // not reported.
            private var myLastReportedProgress = 0
            override fun onTrackingStarted(seekBar: SeekBar) {
                onSeekStarted()
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (myLastReportedProgress == progress) return
                myLastReportedProgress = progress
                onTimelineChanged(progress, fromUser)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onSeekStopped()
            }
        })
    }

    private fun isLicenseUnlimited(): Boolean = YoModel.licenseManager.isUnlimited

    /**
     * A failed or unknown map readiness leaves the map blank and never builds the overlay
     * controller.
     */
    private fun onMapAvailable(success: Boolean) {
        if (!success) return
        onMapReady(this.map)
    }

    /**
     * Centers the camera on userLocation at zoom 6 and adds a marker there. It then builds the
     * chain API client, provider, tile factory and overlay controller, wires the overlay and touch
     * signals, and only then calls showOverlays so every listener is in place before loading
     * starts.
     */
    private fun onMapReady(map: MapApi) {
        this.map = map
        map.uiSettings.setZoomControlsEnabled(false)
        this.mapProjection = map.getMapProjection()
        if (resources.getBoolean(BoolResources.useMapStyle)) {
            map.loadStyle(StyleResources.mapStyle)
        }
        map.moveCamera(userLocation, 6)
        TraceLog.log("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCategory)
        this.mapLoaded = true
        val latitude = userLocation.latitude
        val longitude = userLocation.longitude
        val markerPoint = GeoPoint(latitude, longitude)
        var markerOptions = MarkerOptions(DrawableResources.locationMarker, markerPoint, 0.9f)
        map.addMarkerFromResource(markerOptions)

        val apiClient = RadarApiClient(apiBaseUrl)
        if (useAuthentication) {
            apiClient.setAuthenticationProvider(object : AuthenticationProvider {
                override fun getAuthenticationData(): AuthenticationData? {
                    val auth = AuthenticationData()
                    auth.accessToken = UUID.randomUUID().toString()
                    auth.expiresIn = 24 * 3600
                    auth.timestamp = System.currentTimeMillis()
                    return auth
                }
            })
        }
        val provider = RadarProvider(apiClient)

        // The factory is told whether the map applies transparency to tiles itself.
        val tileOverlayFactory = DefaultTileOverlayFactory(provider, map.applyTransparencyToTiles)
        tileOverlayController = TileOverlayController(map, locationCategory, radarApi, tileOverlayFactory)
        val overlayController = tileOverlayController
        overlayController.setLoadingTileImage(OverlayStyles.create(requireActivity(), false))
        overlayController.setErrorTileImage(OverlayStyles.create(requireActivity(), true))

        // Overlay frame changes move the seek bar, a stop resets the play button, and a play
        // signal shows the badge for the current seek bar position.
        overlayController.frameIndexEvent.add { onProgressRequested(it) }
        overlayController.stopSignal.add { onPlaybackStopped() }
        overlayController.playSignal.add { onTilesChanged() }
        overlayController.setZoomListener { onZoomChanged(it) }

        // The filter decides for each touch whether it is intercepted, and does so only when it
        // lands on an error tile; intercepted events then reach onInterceptedTouch.
        mapTouchInterceptView.touchFilter = touchListener
        mapTouchInterceptView.touchSignal.add { onInterceptedTouch(it) }
        overlayController.loadingStartedSignal.add { onLoadingStarted(it) }
        overlayController.loadedSignal.add { onLoadingFinished() }
        overlayController.getLoadingState().add { onTileStateChanged(it) }
        overlayController.showOverlays()

        findViewByIdSafe(R.id.reset_tiles).setOnClickListener { onResetTilesClick(it) }
        findViewByIdSafe(R.id.show_debug_tiles).setOnClickListener { onDebugTilesClick(it) }
        findViewByIdSafe(R.id.zoom_in).setOnClickListener { onZoomInClick(it) }
        findViewByIdSafe(R.id.zoom_out).setOnClickListener { onZoomOutClick(it) }
        findViewByIdSafe(R.id.test1).setOnClickListener { onTestClick(it) }
        findViewByIdSafe(R.id.dump_state).setOnClickListener { onDumpStateClick(it) }
    }

    /**
     * Initialized at construction but only invoked after onMapReady, when mapProjection and the
     * overlay controller exist.
     */
    private val touchListener: (MotionEvent) -> Boolean = { hasInterceptingTile(it) }

    /**
     * Both the global visible rect and rawX/rawY are in screen coordinates, so they can be
     * compared directly.
     */
    private fun isOutsidePlayButton(event: MotionEvent): Boolean {
        val bounds = Rect()
        playButton.getGlobalVisibleRect(bounds)
        return !bounds.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Called from the overlay's frame index event; it tolerates calls after teardown or before the
     * control bar exists.
     */
    fun setTimelineProgress(i: Int) {
        if (destroyed) return
        if (::controlBar.isInitialized) {
            controlBar.getTimeLineSeekBar().setProgress(i)
        }
    }

    /**
     * A user change switches the overlay to the chosen frame and resets the button to play. The
     * badge is shown for user changes and for changes during playback.
     */
    fun onTimelineChanged(i: Int, z: Boolean) {
        if (destroyed) return
        if (z) {
            val selectedTimeMoment = tileOverlayController.getTimeMoments()[i]
            tileOverlayController.switchTimeMoment(selectedTimeMoment)
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }

        if (::tileOverlayController.isInitialized) {
            if (tileOverlayController.isPlaying() || z) showTimeBadge(i)
        }
    }

    fun onSeekStarted() {
        TraceLog.log("YoRadar::RadarFragment", "onStartTackingTouch")
        // Playback is paused while the user drags the timeline and resumed in onSeekStopped.
        tileOverlayController.onPause()
    }

    fun onSeekStopped() {
        TraceLog.log("YoRadar::RadarFragment", "onStopTrackingTouch")
        hideTimeBadge()
        tileOverlayController.onResume()
    }

    private fun onTilesChanged() {
        // Reads the seek bar's current progress so the badge matches the frame the overlay just
        // started playing.
        val progress = controlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress()
        showTimeBadge(progress)
    }

    private fun onZoomChanged(zoom: Int) {
        // Debug aid that shows a toast only when MpLogger.rd is set.
        if (MpLogger.rd) {
            Toast.makeText(activity, "Zoom changed to $zoom", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs only after the touch filter returned true and set interceptedTile; checkNotNull throws
     * if the signal fires without that. The tile rect is checked again against this event, and the
     * field is cleared either way.
     */
    private fun onInterceptedTouch(event: MotionEvent) {
        val tile: RadarTile = checkNotNull(this.interceptedTile)
        val tileRect = TileScreenBounds.computeTileRect(mapProjection, tile.getTileBounds())
        if (tileRect.contains(event.rawX, event.rawY)) {
            tileOverlayController.retryErrorTiles(tile)
        }
        this.interceptedTile = null
    }

    private fun showNetworkError() {
        val toast = Toast.makeText(activity, Localizer.translate("Network error"), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Each call also re-applies the tint and the background color, so it is safe to call with
     * either value at any time.
     */
    private fun setLoading(isLoading: Boolean) {
        val progressBar = findViewByIdSafe(R.id.progress_bar) as ProgressBar
        progressBar.tint(ColorRes.progressTint)
        progressBar.setVisibleOrGone(isLoading)
        val progressBackground = findViewByIdSafe(R.id.horizontal_progress_section)
        progressBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), ColorRes.badgeBackground))
    }

    // Reverses the colors in place when the resource flag is set.
    private fun reverseIfRtl(ints: IntArray) {
        if (resources.getBoolean(BoolResources.reverseLegendGradient)) {
            // Swaps mirrored pairs up to the middle: for 10 colors, indices 0..4 swap with 9..5;
            // for 3 colors only 0 and 2 swap. setupLegend builds fresh arrays on every call, so
            // the reversals don't accumulate.
            for (i in 0..(ints.size / 2) - 1) {
                val n = ints[ints.size - 1 - i]
                ints[ints.size - 1 - i] = ints[i]
                ints[i] = n
            }
        }
    }

    /**
     * Builds three legend sections in a fixed order (rain, sleet, snow), each with a left-to-right
     * gradient with rounded corners and a translated title.
     */
    private fun setupLegend(fragmentView: View) {
        val sectionIds = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
        val gradients = arrayOf(
            intArrayOf(-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116, -8650628),
            intArrayOf(-14114, -7599511),
            intArrayOf(-12783366, -16449451)
        )
        val titles = arrayOf(Localizer.translate("Rain"), Localizer.translate("Sleet"), Localizer.translate("Snow"))
        for (i in 0..2) {
            val sectionView = fragmentView.findViewById<View>(sectionIds[i])
            val imageView = sectionView.findViewById<View>(R.id.image)
            val gradientColors = gradients[i]
            reverseIfRtl(gradientColors)
            val b = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors)
            b.setCornerRadius(resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius).toFloat())
            imageView.setBackground(b)
            val titleView = sectionView.findViewById<TextView>(R.id.title)
            titleView.setText(titles[i])
            // Only the second section can be widened. Its width becomes max(60dp, title width
            // minus both paddings): a 200px title with 20px padding gives 160px unless 60dp is
            // larger.
            if (i == 1 && FeatureFlags.isLegendWide()) {
                titleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val titleWidth = titleView.measuredWidth
                val params = imageView.getLayoutParams()
                val padding = resources.getDimensionPixelSize(DimenResources.legendTitlePadding)
                params.width = max(DimensionUtils.dpToPx(activity, 60), titleWidth - 2 * padding)
                imageView.setLayoutParams(params)
            }
        }
    }

    /**
     * Formats the frame time in the weather location's time zone. The current frame shows the
     * translated "LIVE" label unless the analytics source is NWS_RADAR, in which case the clock
     * time is kept.
     */
    private fun showTimeBadge(timeMomentIndex: Int) {
        val timeMoment = tileOverlayController.getTimeMoments()[timeMomentIndex]
        val time = timeMoment.getTime()
        val resolvedLocation = checkNotNull(evlaRexController.location.currentInfo)
        val timeZoneId = resolvedLocation.getTimeZone()
        val localTime = TimeUtils.toLocalTime(time, timeZoneId)
        var text = TimeLineSeekBar.formatTime(localTime)
        if (tileOverlayController.getAnalyticsSource() != RadarSourceType.NWS_RADAR && timeMoment.isCurrent) {
            text = Localizer.translate("LIVE")
        }
        timeBadge.setText(text)
        timeBadge.setVisibility(View.VISIBLE)
    }

    private fun hideTimeBadge() {
        // Fades only a visible badge, so repeated hides from stop and seek-end don't restart the
        // animation.
        if (timeBadge.getVisibility() == View.VISIBLE) {
            FadeAnimator.hide(timeBadge)
        }
    }

    private fun onPlaybackStopped() {
        hideTimeBadge()
        playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }

    private fun onProgressRequested(progress: Int) {
        setTimelineProgress(progress)
    }

    private fun onPlayRequested() {
        tileOverlayController.onPlayClick()
    }

    private fun onPauseRequested() {
        tileOverlayController.onPauseClick()
    }

    /**
     * Derives the timeline state from tile and weather status in priority order. Tiles successful
     * with weather in progress gives LOADING_WEATHER; weather in progress alone gives LOADING.
     * Both successful shows the weather bar; successful tiles with failed weather gives
     * ERROR_LOADING_WEATHER; both failed gives ERROR. Any combination that matches nothing only
     * logs.
     */
    private fun updateTimeBarState() {
        // Despite its name, tilesLoading is true when the tile loading state reports success; both
        // flags are false before the overlay controller exists.
        val tilesLoading = if (::tileOverlayController.isInitialized) tileOverlayController.getLoadingState().value.isSuccess() else false
        val tilesError = if (::tileOverlayController.isInitialized) tileOverlayController.getLoadingState().value.isError() else false
        val weather = evlaRexController.changeEvent.value
        val weatherLoading = weather == LoadState.PROGRESS
        val weatherSuccess = weather == LoadState.SUCCESS
        val weatherError = weather === LoadState.ERROR
        if (tilesLoading && weatherLoading) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADING_WEATHER)
            return
        }
        if (weatherLoading) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADING)
            return
        }
        if (tilesLoading && weatherSuccess) {
            showEvlaRex()
            return
        }
        if (weatherSuccess) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADING)
            return
        }
        if (tilesLoading && weatherError) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER)
            return
        }
        if (tilesError && weatherError) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR)
            return
        }
        if (weatherError) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADING)
            return
        }
        p("YoRadar::RadarFragment", "updateTimeBarState: unexpected")
    }

    private fun onWeatherStateChanged(value: LoadState) {
        updateTimeBarState()
    }

    /**
     * Marks the timeline loaded and hands the weather controller a copy of the frame list as its
     * ranges. The check throws IllegalStateException if the weather bar has not been laid out yet,
     * since applyLayout needs its size.
     */
    private fun showEvlaRex() {
        p("YoRadar::RadarFragment", "showEvlaRex")
        controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.LOADED)
        evlaRexController.weatherRanges = ArrayList(tileOverlayController.getTimeMoments())
        val evlaRexBar = controlBar.getTimeLineSeekBar().getEvlaRexBar()
        check(evlaRexBar.isLaidOut())
        evlaRexController.applyLayout(evlaRexBar)
        evlaRexBar.setEvlaRex(evlaRexController.getCells())
    }

    /**
     * These click handlers back the debug buttons and are wired in onMapReady, so they are active
     * only after the map is ready.
     */
    private fun onResetTilesClick(view: View) {
        tileOverlayController.resetCurrentOverlay()
    }

    private fun onDebugTilesClick(view: View) {
        tileOverlayController.toggleDebugOverlay()
    }

    private fun onZoomInClick(view: View) {
        tileOverlayController.zoomIn()
    }

    private fun onZoomOutClick(view: View) {
        tileOverlayController.zoomOut()
    }

    /**
     * Turns off the overlay's tile loader; nothing in this class turns it back on.
     */
    private fun onTestClick(view: View) {
        tileOverlayController.tileLoader.enabled = false
    }

    private fun onDumpStateClick(view: View) {
        tileOverlayController.dumpState()
    }

    /**
     * The error dialog is shown when the map service is unavailable, and false is returned in that
     * case.
     */
    private fun checkMapAvailable(): Boolean {
        if (map.isMapServiceAvailable()) {
            return true
        }
        map.showErrorDialog()
        return false
    }

    /**
     * Success hands off to onTilesReady. On error, a detached fragment is ignored; otherwise the
     * progress bar is hidden, the timeline goes to ERROR and the network toast is posted to run
     * after the current frame.
     */
    private fun onTileStateChanged(value: LoadingState) {
        if (value.isSuccess()) {
            this.onTilesReady()
        } else if (value.isError()) {
            if (activity == null) return
            setLoading(false)
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR)
            controlBar.post { this.showNetworkError() }
        }
    }

    /**
     * Retry re-shows the overlays, and the new loading state then flows back in through
     * onTileStateChanged.
     */
    private fun onTimelineRetry() {
        tileOverlayController.showOverlays()
        updateTimeBarState()
    }

    /**
     * A single frame or none leaves the timeline untouched. With more frames it sets up the
     * controls, sizes the touch interceptor, enables playback and recomputes the bar state; the
     * progress bar is hidden here only when weather is not still loading.
     */
    private fun onTilesReady() {
        Asserts.assertNotNull(tileOverlayController, "myTileOverlayController is null already")
        if (!::tileOverlayController.isInitialized) {
            ErrorReporter.logError(String.format("%s, isMain=%b", "myTileOverlayController is null already", AppRuntime.instance.isMainThread()))
            return
        }
        val timeMoments = tileOverlayController.getTimeMoments()
        if (timeMoments.size > 1) {
            setupTimelineControls()
            layoutControlWrapper()
            playButton.enable()
            updateTimeBarState()
            if (evlaRexController.changeEvent.value != LoadState.PROGRESS) {
                setLoading(false)
                return
            }
        }
    }

    private fun reloadEvlaRex() {
        evlaRexController.loadWeather()
    }

    /**
     * Gives the weather controller the bar's measured layout and asks the bar to lay out again
     * with it.
     */
    private fun attachEvlaRex(bar: TimeLineSeekBar) {
        val weatherBar = bar.getEvlaRexBar()
        evlaRexController.applyLayout(weatherBar)
        weatherBar.requestLayout()
    }

    /**
     * The touch interceptor is sized to the control wrapper's current height, so drags anywhere
     * over the controls reach the timeline listener.
     */
    private fun layoutControlWrapper() {
        val controlWrapper = findViewByIdSafe(R.id.control_wrapper)
        val params: ViewGroup.LayoutParams = timeControlTouchInterceptor.getLayoutParams()
        params.height = controlWrapper.height
        timeControlTouchInterceptor.setLayoutParams(params)
        if (isLandscape) {
            myLegendSection.setVisibility(View.VISIBLE)
        }
    }

    private fun onLoadingFinished() {
        TraceLog.log("YoRadar::RadarFragment", "onLoadingFinished")
        setLoading(false)
    }

    private fun onLoadingStarted(reason: String) {
        TraceLog.log("YoRadar::RadarFragment", "onLoadingStarted: %s", reason)
        setLoading(true)
    }

    /**
     * Uses view-relative x/y to find the geo point and the tile under the finger within the
     * visible region, and intercepts only tiles in STATE_ERROR. The final containment test uses
     * raw screen coordinates against the tile's computed screen rect, and it stores the tile on a
     * hit.
     */
    private fun hasInterceptingTile(event: MotionEvent): Boolean {
        val ep = Point()
        ep.set(event.x.roundToInt(), event.y.roundToInt())
        val geoPoint = mapProjection.fromScreenLocation(ScreenPoint(ep.x, ep.y))
        val visibleBounds = map.getVisibleRegion().bounds
        var tile = tileOverlayController.getTileDataAt(geoPoint, visibleBounds)
        if (tile == null || tile.getState() !== TileState.STATE_ERROR) return false
        TraceLog.logVerbose("YoRadar::RadarFragment", "hasInterceptingTile: tile=\${params}")
        val rect = TileScreenBounds.computeTileRect(mapProjection, tile.getTileBounds())
        if (rect.contains(event.rawX, event.rawY)) {
            interceptedTile = tile
            TraceLog.logVerbose("YoRadar::RadarFragment", "intercepting tile touch")
            return true
        }
        return false
    }

    /**
     * One-shot: it removes itself first, so later layouts don't create further banners. It copies
     * the fragment's current orientation and stopped state into the new controller before starting
     * it.
     */
    class BannerLayoutListener(private val myMapFragmentView: View, private val myFragment: RadarFragment) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            myMapFragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            val bannerController = AndroidBannerController("", myFragment.requireContext(), myMapFragmentView)
            bannerController.isPortraitOrientation = myFragment.orientation == Configuration.ORIENTATION_PORTRAIT
            bannerController.isWindowStopped = myFragment.stopped
            bannerController.start()
            myFragment.attachBannerController(bannerController)
        }
    }

    companion object {
        /**
         * Clones the drawable through its constant state and mutates the clone, so the color
         * change stays local to this view. A drawable that is not a GradientDrawable leaves the
         * view's background unchanged, and checkNotNull throws if there is no constant state.
         */
        private fun applyBackground(view: View, background: Drawable, argb: Int) {
            var drawable = background
            val state = checkNotNull(drawable.getConstantState())
            val o = state.newDrawable()
            drawable = o.mutate()
            if (drawable is GradientDrawable) {
                val d = drawable
                d.setColor(argb)
                view.setBackground(drawable)
            }
        }

        /**
         * Collects the endpoint and id values that readArguments requires; a null remote config
         * string is replaced before parsing, so the ids are always put in the bundle.
         */
        fun createBaseArguments(): Bundle {
            val bundle = Bundle()
            val model = YoModel
            val baseUrl = model.radar.buildBaseUrl(null)
            val networkIdString = model.remoteConfig.getString("network_id_new")
            val networkId = YoRadar.parseConfigString(networkIdString ?: "")
            val contentProviderString = model.remoteConfig.getString("content_provider_id_new")
            val contentProviderId = YoRadar.parseConfigString(contentProviderString ?: "")
            bundle.putString("extra_base_url", baseUrl)
            bundle.putString("extra_network_id", networkId)
            bundle.putString("extra_content_provider_id", contentProviderId)
            return bundle
        }

        /**
         * NaN coordinates are left out, so readArguments uses its fallback coordinates. A null
         * location id is still stored, which leads readArguments into its GPS or home-location
         * path.
         */
        fun createArguments(latitude: Double, longitude: Double, resolvedLocationId: String?): Bundle {
            val bundle = createBaseArguments()
            if (!latitude.isNaN() && !longitude.isNaN()) {
                bundle.putDouble("extra_lat", latitude)
                bundle.putDouble("extra_long", longitude)
            }
            bundle.putString("extra_resolved_location_id", resolvedLocationId)
            return bundle
        }
    }
}
