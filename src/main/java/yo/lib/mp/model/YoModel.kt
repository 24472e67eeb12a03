/*
 * Holds the app-wide model singletons and drives startup and loading. The init block registers the
 * option groups under OptionsRegistry.root the first time YoModel is touched. LoadTask loads
 * locations, landscapes, locale, options and, when enabled, remote config. start() starts the core
 * model, billing, license, remote config and landscape manager, and subscribes to home-location
 * changes. remoteConfig is lateinit and is checked with isInitialized before each use in this
 * object.
 */
package yo.lib.mp.model

import app.location.LocationRepository
import app.store.CoreModel
import app.weather3.MomentWeather
import i18n.Localizer
import app.platform.RecentItemsController as RecentItemSource
import rs.core.p
import rs.core.task.AsyncAccess
import rs.core.task.LambdaTask
import rs.core.task.TaskResult
import yo.core.options.OptionsRegistry
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.billing.BillingServiceFactory
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.options.AdsSettings
import app.alarm.NotificationOptions
import app.alarm.WallpaperOptions
import app.alarm.WidgetsOptions
import yo.lib.mp.model.options.BillingOptions
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.LicenseOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.radar.YoRadar

object YoModel {
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT: Long = 2000

    var haveRemoteConfig = false
    lateinit var remoteConfig: YoRemoteConfig
    var debugSeasonId: String? = null
    val landscapeManager: LandscapeManager = LandscapeManager()
    val licenseManager: LicenseManager = LicenseManager()
    var billingServiceFactory: BillingServiceFactory? = null
    val showcaseRepo: LandscapeShowcaseRepository = LandscapeShowcaseRepository()
    val appdataRepo: AppdataRepository = AppdataRepository()
    val saveWatcher: YoModelSaveWatcher = YoModelSaveWatcher()
    var debugWeather = MomentWeather()
    val radar: YoRadar = YoRadar()
    val ad: YoAdvertising = YoAdvertising()
    val billingModel: BillingModel = BillingModel()
    var billingController = BillingController()

    val options: OptionsRegistry
        get() = CoreModel.instance.options

    init {
        val root = OptionsRegistry.root
        root.addChild(UserWeatherOptions)
        root.addChild(LicenseOptions)
        root.addChild(UiOptions)
        root.addChild(SoundOptions)
        root.addChild(GameOptions)
        root.addChild(EggHuntOptions)
        root.addChild(BillingOptions)
        root.addChild(DebugOptions)
        root.addChild(AdsSettings)
        root.addChild(NotificationOptions)
        root.addChild(WallpaperOptions)
        root.addChild(WidgetsOptions)
    }

    @JvmStatic
    val settings: RecentItemSource
        get() {
            return CoreModel.instance.remoteConfig
        }
    /**
     * Created eagerly and cleared by doAfterFinish, so it is null once loading has finished.
     */
    var loadTask: LoadTask? = LoadTask()

    val locationManager
        get() = CoreModel.instance.analytics

    @JvmStatic
    fun buildAsyncAccess(): AsyncAccess {
        // Wraps the current loadTask in a fresh task; after loading has finished, addOrNot
        // receives null here.
        val result = rs.core.task.LoadTask()
        result.addOrNot(loadTask)
        return AsyncAccess(result)
    }

    @JvmStatic
    fun start() {
        val coreModel = CoreModel.instance
        coreModel.start()
        // Billing starts only in the free edition, outside the Sber store, and only once a
        // billingServiceFactory has been assigned.
        if (CoreModel.isFreeEdition() && !coreModel.isSberStore()) {
            billingServiceFactory?.let { billingController.start() }
        }
        licenseManager.start()
        if (::remoteConfig.isInitialized) {
            remoteConfig.start()
        }
        // Each home change goes through handleLocationId; the cast throws ClassCastException if
        // the signal carries a non-String value.
        locationManager.homeSignal.add {
            handleLocationId(it as String)
        }
        landscapeManager.start()
    }

    private fun handleLocationId(id: String) {
        // checkNotNull throws IllegalStateException when resolveId returns null for the id.
        val location = LocationRepository.requireById(checkNotNull(locationManager.resolveId(id)))
        val landscapeId = location.getLandscapeId()
        // Any landscape other than the default is replaced by "#global"; a location already on the
        // default keeps it.
        if (landscapeId != landscapeManager.getDefaultLandscapeId()) {
            location.setLandscapeId("#global")
        }
    }

    class LoadTask : rs.core.task.LoadTask() {
        /**
         * All parts are on by default; a caller can clear a flag before the task initializes to
         * skip that part.
         */
        var isLocale = true
        var isOptions = true
        var isLocations = true
        var isLandscapes = true
        var isRemoteConfig = true
        override fun doInit() {
            p("LoadTask.doInit()")
            isCancellable = false
            // In the free edition the license manager receives billingModel before any child task
            // is added.
            if (CoreModel.isFreeEdition()) {
                licenseManager.billingModel = billingModel
            }

            add(LambdaTask {
                p("launchCount=" + settings.get("launchCount"))
            }, false, "successive")
            if (isLocations) {
                addOrNot(locationManager.updater, true)
            }
            if (isLandscapes) {
                addOrNot(landscapeManager.loadTask)
            }
            if (isLocale) {
                addOrNot(Localizer.loadTask, true)
            }
            if (isOptions) {
                addOrNot(options.loadTask)
            }
            // Remote config loads only when both its flag and haveRemoteConfig are true.
            if (isRemoteConfig && haveRemoteConfig) {
                add(RemoteConfigLoadTask(YoModelHelper.remoteConfigDefaultsXmlLocator), true)
            }
        }

        override fun doAfterFinish() {
            // After this, buildAsyncAccess passes null instead of the finished task.
            loadTask = null
        }

        override fun doFinish(event: TaskResult) {
            val coreModel = CoreModel.instance
            coreModel.configure()
            licenseManager.afterOptionsLoaded()
            YoModelHelper.initNetworking()
            if (::remoteConfig.isInitialized) {
                remoteConfig.afterYoModelLoaded()
            }
            landscapeManager.afterYoModelLoaded()
        }
    }
}
