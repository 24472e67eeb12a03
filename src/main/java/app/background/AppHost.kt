/*
 * AppHost is the process-wide singleton that starts the app's services in two phases.
 * attachApplication stores the application, installs analytics and crash reporting, and configures
 * the core model. It then runs a runtime check and, if that passes, initialize() sets up
 * factories, storage, logging flags, lifecycle callbacks, the screen receiver and the image
 * loader. The second phase is a HostLoadTask started by getOrStartLoadTask or whenReady; when it
 * finishes, LoadFinishedHandler calls onLoadFinished, which starts the location, weather,
 * notification and alarm controllers and posts a background tick. attachApplication must run
 * first, and initWithModel must run before the load task finishes, because the lateinit
 * application and model are read throughout.
 */
package app.background

import network.NetworkProvider
import ads.AdsInitializer
import alarm.AlarmController
import app.alert.notification.AlertNotificationController
import analytics.Analytics
import app.platform.CrashReporter
import report.ErrorReporter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.logging2.AuthorLogger
import app.util.AdsState
import app.util.AppContextHolder
import app.util.DeferredTask
import rs.core.thread.ThreadManager
import app.util.AsyncResources as ReadinessCheck
import app.bitmap2.BitmapLoadTask
import clock.ClockProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import app.ui.intent.isNightMode
import debug.Assert
import env.PlatformEnv
import app.provider.ActivityAdFactory
import app.provider.MapFactories
import app.provider.SourceProvider
import app.http.transfer.TransferTrace as NamedTransfer
import app.host.startup.HostLoadTask
import app.host.startup.LocationInfoSync as HostModel
import app.thumbnail.DrawableResources
import app.notify.LandscapeNotificationController
import launch.Launcher
import app.localization.LocaleTask as LocaleLoadTask
import locale.LocaleRegistry
import locale.LocaleSource
import i18n.Localizer
import localedata.LocaleIdMap
import app.location.GeoLocationMonitor
import app.notification.OngoingNotificationController
import orientation.PortraitOrientationCheck
import app.state2.WidgetHost
import permissions.PermissionChecker
import config.FeatureFlags
import profiling.ActivityRegistry
import profiling.ProfilerFlags
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2
import rs.core.task.Task2
import rs.core.task.TaskResult
import runtime.AppRuntime
import logging.Logger
import runtime.RuntimeFlags
import app.menu2.YoActivity
import app.menu2.YoFragment
import yo.core.options.Options as AppOptionsImpl
import app.alarm.NotificationOptions
import auth.signin.SignInClient
import app.core.SourceTask
import app.startup2.StartupHelper
import app.store.CoreModel
import app.store.Edition
import app.store.StoreType
import app.init.AppInitializer
import app.util.CacheBuster
import app.measure.TemperatureLeapNotificationController
import time.TimeUtils
import app.time.Timer
import app.http.transfer.TransferTrace as Transfer
import app.navigation.LandscapeShareController
import app.navigation.MainFragment
import app.weather3.WeatherManager
import app.weather2.WeatherUpdater
import widget.WidgetSelectionController
import app.task2.AppWindow
import androidx.work.WorkManager
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.app.view.ads.AppOpenAdOwner
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.core.options.OptionsRoot
import yo.core.options.GeoLocationOptions as OptionsStore
import yo.host.YoWindowApplication
import yo.host.service.ForegroundService
import yo.host.service.OngoingNotificationService
import yo.host.worker.WeatherDownloadWorksController
import yo.notification.rain.RainNotificationController
import yo.notification.rain.RainWeatherUpdateWorker
import yo.wallpaper.WallpaperController
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.RandomLandscapeController as AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import rs.core.event.SignalListener

object AppHost {
    /**
     * When true, attachApplication starts method tracing and initialize stops it, so the trace
     * covers the first startup phase.
     */
    private val traceStart = false
    /**
     * When true, onLoadFinished traces its own body, stopping just before the advertising setup at
     * its end.
     */
    private val traceLoad = false

    /**
     * Set by attachApplication from checkRuntimeSanity. When it is non-null, initialize is
     * skipped, but the application reference and isInitialized are already set.
     */
    var initError: Exception? = null
        private set

    private lateinit var application: YoWindowApplication
    lateinit var model: HostModel
    lateinit var analytics: Analytics
    lateinit var crashlytics: CrashReporter
    /**
     * Lazy because it needs the lateinit application, so reading it before attachApplication
     * throws UninitializedPropertyAccessException.
     */
    val weatherPanel: WidgetHost by lazy { createWidgetHost() }
    private val appOpenAdOwner: AppOpenAdOwner by lazy { createAppOpenAdOwner() }
    /**
     * Created at most once by getOrStartLoadTask. A null value means loading has not begun, which
     * isLoadFinished reports as not finished.
     */
    private var loadTask: HostLoadTask? = null
    /**
     * Id of the geo-location monitor currently given to the geo watcher. It is the configured
     * monitor type, or the fused provider name when none is configured; geoLocationListener
     * compares against it to avoid replacing the service needlessly.
     */
    private lateinit var geoLocationServiceId: String
    lateinit var weatherDownloadWorksController: WeatherDownloadWorksController
        private set
    /**
     * Cached screen state, seeded in initialize and updated by screenReceiver, so the screen
     * events fire only on real changes.
     */
    private var screenOn = false

    var activityCallbacks: ActivityLifecycleTracker? = null
        private set

    var isPendingLaunch = false

    /** Cleared by the ongoing notification's update broadcast; nothing sets or reads it otherwise. */
    @JvmField
    var refreshBlocked = false
    /**
     * Number of outstanding acquireForegroundCount calls not yet matched by releaseForeground.
     * foregroundEvent fires only when it moves between 0 and 1.
     */
    private var activeClientCount = 0
    /**
     * Toggled by markPaused and clearPaused, and exposed through isPaused.
     */
    private var paused = false

    @JvmField
    var hostFactory = ServiceFactory()

    private var adsController = NetworkProvider()
    private var configEvent = EventDispatcher2()
    /**
     * Dispatched without a payload on both the 0→1 and 1→0 transitions of activeClientCount, so
     * listeners call hasActiveClients to learn which one happened.
     */
    var foregroundEvent = EventDispatcher2()
        private set

    @JvmField
    var screenOnEvent = platform.ScreenStateHolder.screenOnSignal()

    @JvmField
    var screenOffEvent = platform.ScreenStateHolder.screenOffSignal()

    /**
     * Dispatched by handleConfigChange when the night-mode bit of the configuration flips.
     */
    @JvmField
    var nightModeEvent = EventDispatcher2()
    /**
     * Assigned in initialize after its subscribe call.
     */
    lateinit var applicationBackgroundMonitor: ForegroundDownloadController
    private val screenReceiver: BroadcastReceiver
    /**
     * Registered in onLoadFinished on the options-save-finish signal, so every completed options
     * save restarts the purge timer.
     */
    private val refreshRunnable = SignalListener { startRefreshTimer() }

    /**
     * Kept after publishIfAvailable runs in onLoadFinished.
     */
    private var startupTaskRunner: RadarShortcutCreator? = null
    /**
     * Built on the first save by startRefreshTimer and reused afterwards, so only one tick
     * listener is ever attached.
     */
    private var refreshTimer: Timer? = null
    var ongoingNotificationService: ForegroundService? = null
        private set
    /**
     * Set at the very start of attachApplication, so it reads true even when initError stops the
     * rest of initialization.
     */
    private var initialized = false
    /**
     * Recorded in attachApplication after configureModel; initialize logs the milliseconds elapsed
     * since.
     */
    private var startTimeMillis: Long = 0
    /**
     * Created in initialize only when CoreModel.hasNotifications() is true, like
     * ongoingNotificationService; otherwise both stay null and are accessed with safe calls.
     */
    var locationService: OngoingNotificationController? = null
        private set
    lateinit var rainNotificationController: RainNotificationController
        private set

    private fun createWidgetHost(): WidgetHost = WidgetHost(application)

    private fun createAppOpenAdOwner(): AppOpenAdOwner = AppOpenAdOwner()

    /**
     * Always null here.
     */
    val legacyLauncher: Launcher.Legacy?
        get() = null

    /**
     * Backed by the lateinit application, so it throws if read before attachApplication.
     */
    val context: Context
        get() = application

    /**
     * Adapter that exposes load-task state through the ReadinessCheck interface. runWhenReady goes
     * through whenReady, so it also starts loading if needed and must be called on the main
     * thread.
     */
    @JvmField
    var readinessChecker: ReadinessCheck = object : ReadinessCheck {
        override fun isReady(): Boolean
            = AppHost.isLoadFinished

        override fun runWhenReady(onReady: Runnable) {
            AppHost.whenReady(onReady::run)
        }
    }

    /**
     * Set by attachApplication; until then requireInstance throws IllegalStateException.
     */
    private var ourInstance: AppHost? = null

    @JvmStatic
    fun requireInstance(): AppHost {
        return ourInstance ?: throw IllegalStateException("ourInstance is null")
    }

    /**
     * Screen on/off broadcasts can only be received by a receiver registered at runtime, which is
     * why this receiver is built here and registered in initialize.
     */
    init {
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action

                // For ACTION_SCREEN_ON the actual state is re-queried instead of trusting the
                // action, and either event is dispatched only when that state differs from the
                // cached one.
                if (Intent.ACTION_SCREEN_ON == action) {
                    val screenState = Assert.isScreenOn(context)
                    if (screenOn != screenState) {
                        screenOn = screenState
                        if (screenState) {
                            screenOnEvent.dispatch()
                        } else {
                            screenOffEvent.dispatch()
                        }
                    }
                } else if (Intent.ACTION_SCREEN_OFF == action && screenOn) {
                    screenOn = false
                    screenOffEvent.dispatch()
                }
            }
        }
    }

    /**
     * Assigned in onLoadFinished after the limiter subscribes.
     */
    private var hostSetup: BackgroundDownloadLimiter? = null
    lateinit var filesPurgeController: FilesPurgeController
        private set
    /**
     * Updated only when releaseForeground is called with updateLastActiveTime set to true.
     */
    var lastActiveTime: Long = 0
        private set
    lateinit var alarmController: AlarmController
        private set
    lateinit var temperatureLeapNotificationController: TemperatureLeapNotificationController
        private set
    private var dailyWeatherController: AlertNotificationController? = null

    /**
     * Runs on every options change. Below Android 12 (API 31) it first tells the ongoing
     * notification service that options changed. It then recomputes the monitor id and, only when
     * the id differs from geoLocationServiceId, builds a new service through hostFactory and hands
     * it to the geo watcher. Saves that leave the monitor type unchanged therefore keep the
     * existing service.
     */
    private val geoLocationListener = ChangeListener<Any?> { event ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val service = ongoingNotificationService
            if (service != null) {
                service.onOptionsChanged()
            }
        }
        var serviceId = OptionsStore.monitorType

        if (serviceId == null) {
            serviceId = GeoLocationMonitor.getFusedProviderName()
        }
        if (geoLocationServiceId != serviceId) {
            geoLocationServiceId = serviceId
            val locationManager = model.locationManager
            val factory = hostFactory

            val geoService = factory.createBillingService(application, geoLocationServiceId)

            locationManager.geoWatcher.setService(geoService)
        }
    }

    /**
     * Returns immediately unless the edition is free.
     */
    private fun initAdvertising2() {
        if (!CoreModel.isFreeEdition()) {
            return
        }
        p("initAdvertising()")
        val ad: YoAdvertising = YoModel.ad
        ad.consentController
        adsController.getNetworkById("myTarget")
        ad.myTargetAdvertising = null
        adsController.getNetworkById("yandex")
        ad.yandexAdvertising = null
        val access = YoAdvertisingAccess
        adsController.activeNetwork
        access.primaryAdvertising = null
        access.primaryAdvertising
        YoAdvertisingAccess.advertising = null

        // This call decides the toUseRussianNetwork flag that is read right after it.
        ad.initToUseRussianNetwork()

        if (ad.toUseRussianNetwork) {
            ad.yandexAdvertising
            error("Required value was null.")
        }

        AdsInitializer.prepare()
        AppContextHolder.clear()
        // No advertising network is available past this point.
        throw NullPointerException()
    }

    /**
     * Baseline configuration values recorded in initialize. handleConfigChange compares incoming
     * configurations against them and updates them on change.
     */
    private var uiMode = 0
    private var orientation = 0
    /**
     * A HashSet, so adding the same listener twice has no effect and the notification order is
     * unspecified.
     */
    private val listeners: MutableSet<OrientationListener> = HashSet()
    private var widgetUpdater: LandscapeNotificationController? = null
    lateinit var widgetSelectionController: WidgetSelectionController
        private set

    /**
     * Creates and starts the load task only on the first call; later calls return the same
     * instance, finished or not.
     */
    fun getOrStartLoadTask(): HostLoadTask {
        var q: HostLoadTask? = loadTask
        if (q == null) {
            q = HostLoadTask()
            loadTask = q
            // The finish callback is set before start() so it is in place even if the task
            // finishes during start.
            q.onFinishCallback = LoadFinishedHandler()
            q.start()
        }
        return q
    }

    /**
     * Called from initialize only when AdsState.bannerShown is true.
     */
    private fun enableOngoingNotification() {
        WeatherManager.transientId = "notification"
        OngoingNotificationService.enabled = true
        GeoLocationMonitor.active = true
    }

    /**
     * Runs only when AdsState.debugEnabled is true. It turns verbose and trace logging off and
     * leaves file logging on.
     */
    private fun resetDebugSettings() {
        AdsState.interstitialReady = false

        Logger.verbose = false
        Logger.traceEnabled = false

        YoRemoteConfig.DEBUG_NO_CACHE = false
        if (AdsState.adsPaused) {
            AdsState.currentAdType = 2
        }

        Logger.fileLogging = true
    }

    /**
     * Chooses the landscape disk repository: the file repository by default, or the SAF repository
     * once landscape storage reports it is initialized. It runs after the startup options task
     * finishes and on each major landscape storage change, so the repository follows the storage
     * state.
     */
    private fun initLandscapeRepo() {
        val model = YoModel
        model.landscapeManager.diskRepo = LandscapeFileRepository()
        var string: String = "FILES"

        if (YoStorage.landscapeStorage.isInitialized()) {
            model.landscapeManager.diskRepo = LandscapeSafRepository()
            string = "SAF"
        }
        p("AuthorLandscape", "landscape disk repo set to $string")
    }

    private fun initialize() {
        // Portrait and uiMode 0 remain the defaults when resources or their configuration are
        // null; both cases are reported rather than thrown.
        orientation = Configuration.ORIENTATION_PORTRAIT
        val resources = application.resources
        if (resources != null) {
            val configuration = resources.configuration
            if (configuration != null) {
                orientation = configuration.orientation
                uiMode = resources.configuration.uiMode
            } else {
                ErrorReporter.report(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            ErrorReporter.report(IllegalStateException("myApplication.getResources() is null"))
        }
        // configureModel has already set Version.RELEASE to true when this runs from
        // attachApplication, so on that path debugEnabled is false.
        AdsState.debugEnabled = !Version.RELEASE
        // True for the beta or Firebase stores or for non-release builds. configureModel leaves
        // the store set to FIREBASE, so this is true on the attachApplication path.
        AdsState.bannerShown = CoreModel.store == StoreType.BETA || CoreModel.store == StoreType.FIREBASE || !Version.RELEASE
        MainFragment.debugLogging = true
        YoActivity.logging = false
        YoFragment.logging = false
        val logger = MpLogger
        AppWindow.verboseLogging = logger.rd
        WallpaperController.debugLog = true
        ProfilerFlags.enabled = true
        AuthorLogger.enabled = true
        if (AdsState.debugEnabled) {
            resetDebugSettings()
        }

        if (AdsState.bannerShown) {
            MpLogger.logToString = true
        }

        // The activity, source, file-provider, transfer and storage factories are installed before
        // the options and startup task are created below, so code run by those tasks finds them in
        // place.
        MapFactories.setActivityAdFactory(ActivityPagesFactory())
        MapFactories.setSourceProvider(LandscapeResourceProvider())
        MapFactories.setFileProviderAuthority("yo.app.fileprovider")
        if (AdsState.bannerShown) {
            p("Host", "init: using scoped storage ${PlatformEnv.isScopedStorage()}")
        }
        Transfer.setFactory(NamedStorageProvider())
        YoStorage.setLandscapeStorageAccess(LandscapeStorage())

        PlatformEnv.orientationCheck = PortraitOrientationCheck(application)
        PlatformEnv.permissionChecker = PermissionChecker(application)

        PlatformEnv.setLandscapeStorage(YoStorage.landscapeStorage)

        WeatherUpdater.debugLog = false
        GeoLocationMonitor.debug = false
        // This overrides the true value assigned a few lines above: the final setting depends only
        // on debugEnabled or logger.rd.
        AuthorLogger.enabled = AdsState.debugEnabled || logger.rd

        if (AdsState.bannerShown) {
            enableOngoingNotification()
        }

        // Set unconditionally, whether or not enableOngoingNotification ran above.
        OngoingNotificationService.enabled = true
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        LocaleRegistry.register(LocaleResourceProvider())

        // The options root is installed in CoreModel before its load task is attached, and the
        // repository choice is re-evaluated once that task finishes.
        val options: OptionsRoot = AppOptionsImpl()
        CoreModel.setOptions(options)

        val startupTask = StartupTasksOptions()
        startupTask.onFinishSignal.addOnce { result ->
            reloadLandscapeRepo(result)
        }
        options.loadTask = startupTask

        // Every major landscape storage change re-runs the repository choice.
        LandscapeStorageNotifier.onMajorChange.add { event ->
            onLandscapeChange(event)
        }

        // Memory is shown in MB (divided by 1024 × 1024): maxMemory is the heap ceiling and
        // totalMemory is the heap currently reserved.
        val message =
            ("Host.onCreate(), " + "manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576 + "MB" + ", memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576 + "MB" + ", flavor: unlimitedFirebase")

        // The device summary is logged only when logger.rd is false.
        if (!logger.rd) {
            p(message + ", arch: " + System.getProperty("os.arch"))
        }

        MapFactories.setMapFactory(hostFactory.createMapFactory())
        val remoteConfigSource = hostFactory.createSettings()
        // Remote config reads its settings from the source built by hostFactory.
        YoModel.remoteConfig = YoRemoteConfig(remoteConfigSource)

        activityCallbacks = ActivityLifecycleTracker()
        application.registerActivityLifecycleCallbacks(activityCallbacks)
        // Notification-related services exist only when the core model allows notifications.
        if (CoreModel.hasNotifications()) {
            locationService = OngoingNotificationController()
            val foregroundService = ForegroundService()

            MapFactories.setForegroundService(foregroundService)
            ongoingNotificationService = foregroundService
        }

        val monitor = ForegroundDownloadController()
        monitor.subscribe()

        applicationBackgroundMonitor = monitor

        val applicationContext = application.applicationContext
        // The screen state is seeded before the receiver is registered, so the first broadcast is
        // compared against the real state.
        screenOn = Assert.isScreenOn(applicationContext)
        if (FeatureFlags.screenReceiverEnabled) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_SCREEN_ON)
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)

            application.registerReceiver(
                screenReceiver,
                intentFilter,
                Context.RECEIVER_EXPORTED
            )
        }

        AlarmService.debug = AdsState.debugEnabled
        AlarmStateManager.debug = AdsState.debugEnabled
        // Alarm state events are forwarded to analytics with the category as the event name and
        // the action and label as parameters.
        AlarmStateManager.eventListener = { category, action, label ->
            logAnalyticsEvent(category, action, label)
        }

        ActivityRegistry.setMainActivity(MainActivity::class.java)
        ClockProvider.setAuthority("yo.app.deskclock.provider")

        if (traceStart) {
            Debug.stopMethodTracing()
        }

        // A missing bundled resource is recorded globally. onLoadFinished and onBackgroundTick
        // check it and then skip error handling and background work.
        val missingResource = findMissingResource()
        if (missingResource != null) {
            AppRuntime.failedResource = missingResource
            p("Host", "init: failedToLoadResources!")
        }

        val app = application
        val builder = Picasso.Builder(app)
        // Only ExceptionInInitializerError and NullPointerException are caught and reported;
        // startup then continues without the custom Picasso singleton.
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (e2: ExceptionInInitializerError) {
            ErrorReporter.report(e2)
        } catch (e2: NullPointerException) {
            ErrorReporter.report(e2)
        }

        p("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis))
    }

    /**
     * Sends one analytics event with two string parameters, "action" and "label".
     */
    private fun logAnalyticsEvent(category: String, action: String, label: String) {
        val bundle = HashMap<String, String>()
        bundle.put("action", action)
        bundle.put("label", label)
        Analytics.logEvent(category, bundle)
    }

    /**
     * Fixes the edition, release flag and store before initialize reads them. The second store
     * assignment overrides the first, so the store ends as FIREBASE.
     */
    private fun configureModel() {
        val coreModel = CoreModel
        coreModel.serverName = "androidProcess"
        coreModel.setEdition(Edition.UNLIMITED)
        Version.RELEASE = true
        CoreModel.store = StoreType.PLAY_STORE
        CoreModel.store = StoreType.FIREBASE
        val model = YoModel

        val randomController = AndroidRandomLandscapeController(model.landscapeManager)

        model.landscapeManager.randomController = randomController
    }

    /**
     * If the load task failed and a missing resource was recorded, it returns quietly without
     * starting any controller. A failure without a recorded resource is rethrown as
     * IllegalStateException carrying the error text.
     */
    private fun onLoadFinished(task: Task2?) {
        val hostLoadTask = task as HostLoadTask
        if (hostLoadTask.error != null) {
            val failedResource = AppRuntime.failedResource
            if (failedResource != null) {
                return
            }

            throw IllegalStateException(hostLoadTask.error.toString())
        }

        p("Host.onLoad(), launchCount=${AppPreferences.getActivitySessionCount()}, this=$this")

        AppInitializer.checkMainThread()

        if (traceLoad) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024)
        }

        val timeMs = System.currentTimeMillis()

        TimeUtils.setGmtOffset(AppOptions.getBaseTime())

        val versionCode = FeatureFlags.getVersionCode().toLong()
        val lastVersionCode = AppPreferences.getLastVersionCode()

        // Version bookkeeping works as follows. With a stored code of 100 and a current code of
        // 101, it stores 101 and resets the remote-config download timestamp. On a first run
        // (stored code -1), it only stores the new code. A current code of -1 skips this step
        // entirely.
        if (versionCode != -1L && versionCode != lastVersionCode.toLong()) {
            AppPreferences.setLastVersionCode(versionCode.toInt())

            if (lastVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }

        val debugEnabled = AdsState.debugEnabled
        if (debugEnabled) {
            StartupHelper.attachContext(application)
        }

        // The Firebase token is requested only when debugging is enabled and the store is not
        // Huawei; the result is handled by onFirebaseToken.
        if (AdsState.debugEnabled && CoreModel.store != StoreType.HUAWEI) {
            val tokenTask = FirebaseMessaging.getInstance().getToken()
            tokenTask.addOnCompleteListener { task -> onFirebaseToken(task) }
        }

        // A failure here is reported but does not stop loading.
        try {
            Analytics.setUserProperty("subscription_powered", CacheBuster.toValue(YoModel.licenseManager.isSubscriptionPowered))
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }

        p("isNativeCrashDevice=" + false)

        BitmapLoadTask.usePixiDecoder = true

        // Each of these two landscape entries gets its cover id replaced.
        var info = LandscapeInfoCollection.get("com.yowindow.station")
        info.manifest.coverId = "station_promo_512"

        info = LandscapeInfoCollection.get("com.yowindow.ocean")
        info.manifest.coverId = "ocean_promo_512"

        val downloadLimiter = BackgroundDownloadLimiter()
        downloadLimiter.subscribe()

        hostSetup = downloadLimiter
        // This model is AppHost.model (the HostModel); the local YoModel alias is only declared
        // two lines below.
        val locationManager = model.locationManager
        filesPurgeController = FilesPurgeController()
        val model = YoModel
        // Both listeners are registered before saveWatcher.start(), so the first save already
        // restarts the purge timer.
        model.options.onChange.add(geoLocationListener)
        model.saveWatcher.onOptionsSaveFinish.add(refreshRunnable)
        model.saveWatcher.start()

        // The same monitor-id resolution as geoLocationListener, done here to attach the initial
        // service.
        var serviceId = OptionsStore.monitorType
        if (serviceId == null) {
            serviceId = GeoLocationMonitor.getFusedProviderName()
        }
        geoLocationServiceId = serviceId
        val factory = hostFactory
        val app = application
        val geoService = factory.createBillingService(app, geoLocationServiceId)

        locationManager.geoWatcher.setService(geoService)
        // Counts as displayed only if notification options are supported, the temperature
        // notification is enabled, and the system allows notifications for the app.
        val displayed = NotificationOptions.isSupported()
                && NotificationOptions.temperatureOptions.isEnabled
                && NotificationManagerCompat.from(AppRuntime.instance.context).areNotificationsEnabled()

        val map = HashMap<String, String>()
        map.put("displayed", CacheBuster.toValue(displayed))
        Analytics.logEvent("temperature_notification", map)

        locationManager.switchLocation("#home", true)

        // Created here but started only in onBackgroundTick.
        weatherDownloadWorksController = WeatherDownloadWorksController()

        // YoModel is started before the host model, and both start only after the options
        // listeners and the geo service are in place.
        YoModel.start()

        if (CoreModel.isFreeEdition()) {
            model.licenseManager.billingModel = YoModel.billingModel
        }
        this.model.start()

        if (MpLogger.rd) {
            logDebugChecks()
        }

        widgetSelectionController = WidgetSelectionController()

        weatherPanel.restoreAll()

        val shortcutCreator = RadarShortcutCreator()
        shortcutCreator.publishIfAvailable()
        startupTaskRunner = shortcutCreator
        val landscapeNotificationController = LandscapeNotificationController(application)
        // The landscape notification starts only when background work is allowed and the core
        // model allows notifications.
        if (!RuntimeFlags.backgroundDisabled && CoreModel.hasNotifications()) {
            landscapeNotificationController.start()
        }

        widgetUpdater = landscapeNotificationController

        alarmController = AlarmController()

        val rainController = RainNotificationController(application)

        // When background work is disabled, the scheduled rain and temperature work is cancelled
        // instead of the controllers being started, but both controllers are still stored.
        if (RuntimeFlags.backgroundDisabled) {
            RainWeatherUpdateWorker.cancel(application)
        } else {
            rainController.start()
        }
        rainNotificationController = rainController
        val temperatureController = TemperatureLeapNotificationController(application)
        if (RuntimeFlags.backgroundDisabled) {
            WorkManager.getInstance(application).cancelUniqueWork("temperature_change_check")
        } else {
            temperatureController.start()
        }
        temperatureLeapNotificationController = temperatureController

        val alertController = AlertNotificationController()
        // The alert controller starts only when the restricted flag is off and notifications are
        // allowed.
        if (!FeatureFlags.isRestricted() && CoreModel.hasNotifications()) {
            alertController.start()
        }
        dailyWeatherController = alertController

        // Posted to the main thread, so the ongoing notification and weather downloads start only
        // after onLoadFinished has returned.
        ThreadManager.getMainThread().post {
            onBackgroundTick()
        }

        if (traceLoad) {
            Debug.stopMethodTracing()
        }

        initAdvertising2()
    }

    /**
     * Does nothing when a bundled resource was found missing. Otherwise it tells the ongoing
     * notification service the host has started and starts weather download work.
     */
    private fun onBackgroundTick() {
        if (AppRuntime.failedResource != null) return

        ongoingNotificationService?.onHostStart()
        weatherDownloadWorksController.start()
    }

    /**
     * A failed token request is logged as severe unless sign-in debugging is on; a successful one
     * only logs the token.
     */
    private fun onFirebaseToken(task: Task<String>) {
        if (!task.isSuccessful) {
            if (!Assert.isSignInDebug()) {
                severe("Firebase.getInstanceId failed")
            }
            return
        }
        val token = task.result as String
        p("Firebase token: $token")
    }

    /**
     * Each call resets and restarts the same timer. Its tick makes TimerTickListener run the files
     * purge.
     */
    private fun startRefreshTimer() {
        var t = refreshTimer
        if (t == null) {
            // Single run, 20 seconds after the options were saved.
            t = Timer(20000L, 1)
            refreshTimer = t
            t.onTick.add(TimerTickListener())
        }
        t.reset()
        t.start()
    }

    /**
     * Must run on the main thread and starts loading if it has not begun. If loading is already
     * finished, onReady runs synchronously; otherwise it runs once, when the task finishes.
     */
    fun whenReady(onReady: DeferredTask): HostLoadTask {
        AppInitializer.checkMainThread()
        val task = getOrStartLoadTask()
        if (task.isFinished) {
            onReady.run()
            return task
        }
        task.onFinishSignal.addOnce { onReady.run() }
        return task
    }

    /**
     * The task result is ignored; only the repository choice is redone.
     */
    private fun reloadLandscapeRepo(event: TaskResult) {
        initLandscapeRepo()
    }

    private fun logDebugChecks() {
        runDebugProbe()
    }

    private fun runDebugProbe() {
        val model = YoModel
    }

    /**
     * Returns the failure instead of throwing, so attachApplication can store it in initError and
     * skip initialize.
     */
    private fun checkRuntimeSanity(): Exception? {
        if (!java.lang.Float.isNaN(Float.NaN)) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    private fun onLandscapeChange(event: Any?) {
        initLandscapeRepo()
    }

    // Returns the name of the first bundled resource that can't be loaded, or null.
    private fun findMissingResource(): String? {
        // Each lookup is wrapped in its own try, so a lookup that throws counts as missing just
        // like a null result. The first failing check determines which name is returned.
        try {
            if (ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings"
            }
        } catch (e: Exception) {
            return "settings"
        }

        try {
            if (ContextCompat.getDrawable(application, DrawableResources.ic_yowindow) == null) {
                return "ic_yowindow"
            }
        } catch (e: Exception) {
            return "ic_yowindow"
        }
        try {
            val drawable2 = ContextCompat.getDrawable(application, DrawableResources.weather_icon)
            if (drawable2 == null) {
                return "weatherIcon"
            }
        } catch (e: Exception) {
            return "weatherIcon"
        }

        try {
            val drawable = ContextCompat.getDrawable(application, R.drawable.t0)
            if (drawable == null) {
                return "temperatureIcon"
            }
        } catch (e: Exception) {
            return "temperatureIcon"
        }

        // getIdentifier returns 0 when no raw resource with that name exists in the package.
        if (context.resources.getIdentifier("xhdpi_ui_bin", "raw", context.packageName) == 0) {
            return "uiAtlas"
        }
        return null
    }

    /**
     * Must be called before the load task finishes, because onLoadFinished and geoLocationListener
     * read model.
     */
    fun initWithModel(model: HostModel) {
        p("Host.init(), model=$model")
        this.model = model
        p("Host.init(), myModel=${this.model}, this=${this}")
    }

    /**
     * The instance and application are stored first because everything after reads them. Analytics
     * and crash reporting are installed before configureModel and initialize, so errors reported
     * during those steps reach them.
     */
    fun attachApplication(application: YoWindowApplication) {
        initialized = true

        ourInstance = this
        AppHost.application = application
        AdsState.testMode = false

        analytics = hostFactory.createAnalytics()
        Analytics.setAnalytics(analytics)
        crashlytics = hostFactory.createCrashReporter()
        ErrorReporter.setCrashReporter(crashlytics)
        AppContextHolder.initialize(application)

        configureModel()

        startTimeMillis = System.currentTimeMillis()

        if (traceStart) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024)
        }

        initError = checkRuntimeSanity()
        if (initError != null) {
            return
        }

        initialize()
    }

    /**
     * Calls must be paired with acquireForegroundCount. For example, with a count of 2 a release
     * leaves 1 and dispatches nothing; a second release reaches 0 and dispatches foregroundEvent.
     */
    fun releaseForeground(updateLastActiveTime: Boolean) {
        if (updateLastActiveTime) {
            lastActiveTime = TimeUtils.now()
        }
        if (--activeClientCount == 0) {
            foregroundEvent.dispatch()
        }
    }

    /**
     * Idempotent: clearing an already cleared flag does nothing.
     */
    fun clearPaused() {
        if (!paused) return

        paused = false
    }

    /**
     * Idempotent: repeated calls leave the flag set.
     */
    fun markPaused() {
        if (paused) return

        paused = true
    }

    /**
     * Only the first client dispatches: 0→1 fires foregroundEvent, while 1→2 does not.
     */
    fun acquireForegroundCount() {
        if (++activeClientCount == 1) {
            foregroundEvent.dispatch()
        }
    }

    fun hasActiveClients(): Boolean {
        return activeClientCount != 0
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * False until a load task exists and reports finished.
     */
    val isLoadFinished: Boolean
        get() {
            val q = loadTask
            return q != null && q.isFinished
        }

    val isPaused: Boolean
        get() {
            return paused
        }

    /**
     * Reacts to three things. It reloads the locale only when the new one differs from the current
     * one. It notifies orientation listeners when the orientation changes. It refreshes the widget
     * panel and dispatches nightModeEvent when the night-mode bit flips.
     */
    fun handleConfigChange(newConfig: Configuration) {
        p("Host", "onConfigurationChanged")
        val locale: Locale = newConfig.locale
        val localeId = Localizer.localeId(
            locale.language,
            locale.country
        )

        if (Localizer.currentLocale() != localeId) {
            loadLocale(localeId)
        }
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation

            for (listener in listeners) {
                listener.onPortraitChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            }
        }
        // The stored uiMode is replaced only when the night-mode bit changes, so other uiMode
        // changes leave the baseline as it was.
        val nightMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        if (nightMode != newConfig.isNightMode()) {
            // The logged value is the new night-mode state, the opposite of the stored one.
            p(
                "Host",
                "nightModeChanged: ${!nightMode}"
            )
            uiMode = newConfig.uiMode
            weatherPanel.refreshControllers()

            nightModeEvent.dispatch()
        }
    }

    /**
     * An unsupported locale falls back to "en"; a supported one is loaded under the id as passed
     * in, not its normalized form. The locale is applied only after its load task finishes.
     */
    private fun loadLocale(c1: String) {
        var localeId = c1
        val normalized = Localizer.normalizeLocale(c1)
        val supportedLocales = Localizer.supportedLocales()
        if (supportedLocales.indexOf(normalized) == -1) {
            localeId = "en"
        }
        val finalLocaleId = localeId
        val task: Task2 =
            LocaleLoadTask(finalLocaleId)

        task.setOnFinishCallbackFun { t -> applyLocale(finalLocaleId, t) }
        task.start()
    }

    fun addListener(listener: OrientationListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OrientationListener) {
        listeners.remove(listener)
    }

    /**
     * The task result is ignored: the locale is set and its resources are loaded either way.
     */
    private fun applyLocale(localeId: String, t: TaskResult) {
        Localizer.setCurrentLocale(localeId)
        Localizer.loadResources(localeId)
    }

    /**
     * Called by handleConfigChange only on a real orientation change, with true when the new
     * orientation is portrait.
     */
    interface OrientationListener {
        fun onPortraitChanged(isPortrait: Boolean)
    }

    /**
     * Delegates activity host creation to the current hostFactory.
     */
    class ActivityPagesFactory : ActivityAdFactory() {
        override fun createAd(activity: Activity): SignInClient {
            return hostFactory.createActivityHost(activity)
        }
    }

    /**
     * Starts the short-link fetch as soon as the source is created; await suspends until that
     * fetch yields its Uri.
     */
    class LandscapeResourceProvider : SourceProvider() {
        override fun createSource(landscapeId: String): SourceTask {
            // The landscape's short link, as the share controller fetches it
            val link = LandscapeShareController.fetchShortLinkAsync(landscapeId)
            return object : SourceTask {
                override suspend fun await(): Uri? = link.await()
            }
        }
    }

    /**
     * Creates a named transfer for each requested name.
     */
    class NamedStorageProvider : Transfer.Factory {
        override fun create(name: String): Transfer {
            return NamedTransfer(name)
        }
    }

    /**
     * "en" maps to its own resource. Other locales are looked up in LocaleIdMap after
     * normalization, which gives null when the map has no entry.
     */
    class LocaleResourceProvider : LocaleSource.Provider() {
        override fun defaultResourceId(): Int {
            return R.raw.locale
        }

        override fun resourceIdFor(locale: String): Int? {
            val s = Localizer.normalizeLocale(locale)

            if (s == "en") return R.raw.locale_en
            return LocaleIdMap.map().get(s)
        }
    }

    /**
     * The event is expected to be the Timer itself. Each tick asks filesPurgeController to run its
     * purge.
     */
    class TimerTickListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            onTimerTick(e as Timer)
        }

        fun onTimerTick(value: Timer) {
            filesPurgeController.onPurgeTime()
        }
    }

    /**
     * Connects the load task's completion to onLoadFinished, passing the finished task.
     */
    class LoadFinishedHandler : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            onLoadFinished(event.task)
        }
    }
}
