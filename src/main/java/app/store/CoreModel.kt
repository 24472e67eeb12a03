/*
 * Holds app-wide state as a singleton: the store the build ships to, the edition, the core options
 * and the edition event dispatcher, plus many yes/no checks that combine the store with
 * FeatureFlags platform tests. setEdition tells dispatcher listeners only about real changes.
 * configure fills ServerUrlConfig with client, build, server name, token and location. start then
 * does first-launch setup once and starts analytics and the weather manager. The init block
 * registers the language codes with Localizer when the object is first accessed.
 */
package app.store

import android.os.Build
import app.util.AdsState
import analytics.Analytics
import i18n.Localizer
import app.location.LocationManager2
import config.FeatureFlags
import app.platform.RecentItemsController
import app.random.RandomSource
import app.server.ServerUrlConfig
import units.UnitFormatter
import app.weather3.WeatherManager
import rs.core.MpLogger
import rs.core.event.EventDispatcher
import rs.core.log
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.core.options.CoreOptions
import yo.core.options.OptionsOverride

object CoreModel {
    /**
     * Returns the object itself, so Java callers can reach it through the static
     * CoreModel.getInstance().
     */
    @JvmStatic
    val instance: CoreModel get() = this
    @get:JvmName("remoteConfig")
    val remoteConfig: RecentItemsController = RecentItemsController
    @get:JvmName("analytics")
    val analytics: LocationManager2 = LocationManager2()
    /**
     * Read by the store checks below; PLAY_STORE applies until something assigns another value.
     */
    @JvmField
    var store: StoreType = StoreType.PLAY_STORE
    /**
     * Each list has four names, so the index 0..3 from pickServerName stays in range.
     */
    private val androidServers = arrayOf("android1", "android2", "android3", "android4")
    private val mobileServers = arrayOf("mobile1", "mobile2", "mobile3", "mobile4")
    /**
     * Listeners receive the new Edition each time setEdition changes it.
     */
    private val dispatcher = EventDispatcher<Edition>()
    /**
     * Null until setOptions runs or options is first read, which creates a default CoreOptions.
     */
    private var _options: CoreOptions? = null
    var serverName: String? = null
    private var edition: Edition = Edition.FREE

    init {
        Localizer.setSupportedLanguages(
            arrayOf(
                "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de", "sk", "cs",
                "da", "fr", "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk",
                "ro", "pt", "fi", "sq", "lv", "el", "ja", "ko", "chs", "cht", "vi", "be",
                "he", "hy", "uz"
            )
        )
    }

    fun setEdition(edition: Edition) {
        // An equal edition returns early, so setting FREE while already FREE dispatches nothing.
        if (this.edition == edition) return
        this.edition = edition
        dispatcher.dispatch(edition)
    }

    fun getEdition(): Edition = edition

    @JvmStatic
    fun isFreeEdition(): Boolean = edition == Edition.FREE

    fun setOptions(value: CoreOptions) {
        // An equal value is ignored; unlike setEdition, no event is sent either way.
        if (_options == value) return
        _options = value
    }

    /**
     * Build.VERSION_CODES.N is API level 24, compared against FeatureFlags.sdkInt rather than the
     * device constant.
     */
    fun isApi24OrHigher(): Boolean = FeatureFlags.sdkInt() >= Build.VERSION_CODES.N

    @JvmStatic
    fun isNotIos(): Boolean = !FeatureFlags.isIos()

    /** The ongoing notification, widgets and weather notifications are the Android app's. */
    fun hasNotifications(): Boolean = FeatureFlags.isAndroid()

    /**
     * False on both Sber stores, on Amazon and on iOS; isNotAmazonNotIos, isNotAmazonRestricted
     * and isNotAmazonOrSber compute the same result.
     */
    @JvmStatic
    fun isNotAmazonAllowed(): Boolean =
        !isSberStore() && store != StoreType.AMAZON && !FeatureFlags.isIos()

    @JvmStatic
    fun isFullscreenAdAllowed(): Boolean = !isSberStore() && !FeatureFlags.isIos()

    fun getAnalytics(): LocationManager2 = analytics

    val locationManager: LocationManager2 get() = analytics

    @JvmStatic
    fun isPremiumEnabled(): Boolean = !isSberStore() && !FeatureFlags.isIos()

    @JvmStatic
    fun isPrivacyAllowed(): Boolean = !isSberStore() && !FeatureFlags.isIos()

    /**
     * All three RuStore variants count, so RUSTORE_TV also returns true here.
     */
    fun isRuStore(): Boolean = when (store) {
        StoreType.RUSTORE, StoreType.RUSTORE_BETA, StoreType.RUSTORE_TV -> true
        else -> false
    }

    fun isSberStore(): Boolean = store == StoreType.SBER || store == StoreType.SBER_PORTAL

    /** The organizer's "author" and "recent" categories: nothing turns them off. */
    fun isUserLandscapesEnabled(): Boolean = true

    @JvmStatic
    fun isSber(): Boolean = isSberStore()
    @JvmStatic
    fun isNotSberStore(): Boolean = !isSberStore()
    @JvmStatic
    fun isNotSberPlatform(): Boolean = !isSberStore()
    @JvmStatic
    fun isNotSber(): Boolean = !isSberStore()

    @JvmStatic
    fun isAppLandOrSber(): Boolean = isSberStore() || store == StoreType.APPLAND

    @JvmStatic
    fun isNotAmazonNotIos(): Boolean =
        !isSberStore() && store != StoreType.AMAZON && !FeatureFlags.isIos()

    @JvmStatic
    fun isNotRuStoreTv(): Boolean =
        !isSberStore() && store != StoreType.RUSTORE_TV && !FeatureFlags.isIos()

    @JvmStatic
    fun isInterstitialAllowed(): Boolean = !isSberStore() && !FeatureFlags.isIos()

    @JvmStatic
    fun isNotAmazonRestricted(): Boolean =
        !isSberStore() && store != StoreType.AMAZON && !FeatureFlags.isIos()

    /**
     * Checks FeatureFlags.isPaymentRestricted where the neighbouring checks test for iOS.
     */
    @JvmStatic
    fun isNotSberNoPayments(): Boolean = !isSberStore() && !FeatureFlags.isPaymentRestricted()

    /**
     * Also false for APPBAZAR, on top of Sber stores and iOS.
     */
    @JvmStatic
    fun isPaymentAllowed(): Boolean =
        !isSberStore() && !FeatureFlags.isIos() && store != StoreType.APPBAZAR

    fun isAlternativeStore(): Boolean =
        isRuStore() || store == StoreType.RUMARKET || store == StoreType.NASHSTORE ||
            store == StoreType.APPBAZAR || isSberStore()

    @JvmStatic
    fun isNotAmazonOrSber(): Boolean =
        !isSberStore() && store != StoreType.AMAZON && !FeatureFlags.isIos()

    /**
     * Play Store, Huawei and every RuStore variant; HUAWEI gives true, AMAZON false.
     */
    @JvmStatic
    fun isPlayStoreCompatible(): Boolean =
        store == StoreType.PLAY_STORE || store == StoreType.HUAWEI || isRuStore()

    val options: CoreOptions
        get() {
            // Creates and keeps a default CoreOptions on first read, so callers never get null; a
            // later setOptions replaces it.
            if (_options == null) _options = CoreOptions()
            return _options!!
        }

    /** The "Full Screen" switch of the general settings: screens hide the system bars. */
    val useImmersiveMode: Boolean get() = AppOptions.isFullScreen()

    /** The about screen shows its short Russian page (about_ru_short.html); nothing in the app sets it. */
    var useShortRussianAbout = false

    fun getDispatcher(): EventDispatcher<Edition> = dispatcher

    fun getRemoteConfig(): RecentItemsController = remoteConfig

    @JvmStatic
    fun isNotRestrictedRegion(): Boolean = !FeatureFlags.isIos()

    @JvmStatic
    fun getCurrentHost(): String = ServerUrlConfig.resolveDomain(ServerUrlConfig.domainOverride ?: ServerUrlConfig.activeDomainId)

    fun getDefaultHost(): String = ServerUrlConfig.resolveDomain("#default")

    private fun pickLocation(): String = when {
        // A draw below 0.5 picks location1, any other draw location2.
        RandomSource.Default.nextFloat() < 0.5f -> "location1"
        else -> "location2"
    }

    private fun pickServerName(): String {
        val servers = if (FeatureFlags.isAndroid()) androidServers else mobileServers
        // A draw of 0.6 gives 0.6 * 4 = 2.4, truncated to index 2, the third server; draws below 1
        // stay within 0..3.
        val index = (RandomSource.Default.nextFloat() * 4).toInt()
        return servers[index]
    }

    fun configure() {
        configureAnalytics()
    }

    fun start() {
        log("YoCoreModel.start()")
        // First-launch setup runs before analytics and the weather manager start.
        initFirstLaunch()
        analytics.start()
        WeatherManager.start()
    }

    private fun initFirstLaunch() {
        // A stored first-launch version means setup already ran; only a start with none saves the
        // app version, resets units to defaults, saves options and logs host_first_launch.
        if (AppOptions.getFirstLaunchVersion() != null) return
        AppOptions.setFirstLaunchVersion(FeatureFlags.getAppVersion())
        refreshOptions()
        Analytics.logEvent("host_first_launch", null)
    }

    private fun refreshOptions() {
        // Default units are applied first, then options.save runs on options, which creates a
        // CoreOptions if none exists yet.
        UnitFormatter.setUnits(UnitFormatter.getDefaultUnits())
        options.save()
    }

    fun configureAnalytics() {
        val serverConfig = ServerUrlConfig.requestParams
        // Fills ServerUrlConfig.requestParams; a platform that is neither iOS nor Android throws
        // IllegalStateException through error.
        when {
            FeatureFlags.isIos() -> serverConfig.put("client", "ios")
            FeatureFlags.isAndroid() -> serverConfig.put("client", "android")
            else -> error("Unexpected OS")
        }
        serverConfig.put("build", FeatureFlags.getVersionCode().toString())
        // Huawei builds add an hms key with a null value.
        if (store == StoreType.HUAWEI) {
            serverConfig.put("hms", null)
        }
        var token = AppPreferences.getClientId() ?: ""
        // The random pick is logged, then replaced by beta on beta builds, and after that by a
        // non-null OptionsOverride.getYoServer, which is applied last and wins.
        var tokenServer = pickServerName()
        log("yoserverName=$tokenServer")
        if (FeatureFlags.isBeta()) {
            tokenServer = "beta"
        }
        // iOS builds with MpLogger.rd set send tester as the token instead of the client id.
        if (FeatureFlags.isIos() && MpLogger.rd) {
            token = "tester"
        }
        if (FeatureFlags.isBeta()) {
            val override = OptionsOverride.getYoServer()
            if (override != null) tokenServer = override
        }
        ServerUrlConfig.init(tokenServer, token)
        ServerUrlConfig.version = 4
        var location = pickLocation()
        // Beta builds without MpLogger.rd use beta-location in place of the random pick.
        if (FeatureFlags.isBeta() && !MpLogger.rd) location = "beta-location"
        ServerUrlConfig.locationServerName = location
    }
}
