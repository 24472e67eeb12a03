/*
 * Keeps app settings downloaded from a remote configuration service, refreshes them about once an
 * hour and pushes selected values into server, weather and network-lock globals. start() either
 * launches a fetch task at once or arms a timer. Each task created by createDownloadTask reports
 * to downloadStarted and downloadFinish, which record the attempt time, track the pending task,
 * apply results and re-arm the timer while started. The attempt and success timestamps are stored
 * as formatted strings in KeyValueStore, so the hourly schedule carries over between instances.
 * Typed getters read the activated values and throw unless isLoaded is true.
 */
package yo.lib.mp.model

import app.store.CoreModel
import app.store.StoreType
import app.server.ServerUrlConfig
import app.http.transfer.InternetLockManager
import app.weather3.WeatherManager
import app.platform.RecentItemsController as KeyValueStore
import config.FeatureFlags as MpSystem
import report.ErrorReporter
import services.RemoteConfigService
import time.TimeUtils
import app.time.Timer
import app.util.CacheBuster
import yo.core.options.AppPreferences
import rs.core.MpLogger
import rs.core.p
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.task.Task2
import kotlin.math.max
import kotlin.math.min

/**
 * Wraps a RemoteConfigService and is the shared YoModel.remoteConfig instance that updateYoModel
 * reads domain settings from.
 */
class YoRemoteConfig(
    var service: RemoteConfigService,
) {
    /**
     * Set by start() and never cleared here; downloadFinish re-arms the timer only while this is
     * true.
     */
    var isStarted = false
    /**
     * Set by downloadStarted and cleared by downloadFinish; start() uses a non-null value to avoid
     * launching a second fetch.
     */
    private var pendingDownloadTask: Task2? = null
    /**
     * Created only in start(), so scheduling a tick before start() would fail on an uninitialized
     * lateinit property.
     */
    private lateinit var nextDownloadTimer: Timer

    /**
     * Every typed getter calls check(isLoaded), which throws IllegalStateException while this is
     * false.
     */
    var isLoaded = false

    /**
     * Dispatched once per successful download, after the new values are active and applied to the
     * globals.
     */
    var onChange = EventDispatcher<Unit>()

    init {
        // Marks the model as having a remote config, which lets updateYoModel copy the domain
        // settings.
        YoModel.haveRemoteConfig = true
    }

    val wasDownloaded: Boolean
        get() {
            // True once a successful download has stored a timestamp; isDownloadRequired forces a
            // fetch until then.
            return !TimeUtils.isUnset(downloadTimestamp)
        }

    /**
     * Locks server access when the flag is set or when the minimum-version parameter is newer than
     * this build.
     */
    val serverAccessLock: Boolean
        get() = getBoolean(INTERNET_ACCESS_LOCK)
                || compareParamWithBuildVersion(INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE) > 0

    /**
     * Returns a positive value when the stored version is newer than the running build. Missing,
     * empty or non-numeric values count as "0". On Android, "120" against build code 118 gives 1,
     * so serverAccessLock turns on. On other platforms the strings are compared as version names
     * by CacheBuster.compareVersions.
     */
    private fun compareParamWithBuildVersion(key: String): Int {
        var versionString = getString(key) ?: "0"
        if (versionString == "") {
            versionString = "0"
        }
        return if (MpSystem.isAndroid()) {
            (versionString.toLongOrNull() ?: 0L).compareTo(MpSystem.buildVersionCode())
        } else {
            p("compareParamWithBuildVersion(), versionString=$versionString, MpSystem.buildVersion=${MpSystem.buildVersionName()}")
            CacheBuster.compareVersions(versionString, MpSystem.buildVersionName())
        }
    }

    /**
     * true if existing app version is mandatory abandoned
     */
    val isMandatoryUpdateRequired: Boolean
        get() = MpSystem.buildVersionCode() < getLongParameter(MANDATORY_VERSION_CODE)

    /**
     * For example, build code 118 with a release code of 120 reports an update.
     */
    val isNewReleaseAvailable: Boolean
        get() {
            return MpSystem.buildVersionCode() < releaseVersionCode
        }

    val releaseVersionCode: Long
        get() {
            // Only the beta store type reads the beta version code; every other store reads the
            // release code.
            return getLongParameter(if (CoreModel.store == StoreType.RUSTORE_BETA) BETA_VERSION_CODE else RELEASE_VERSION_CODE)
        }

    fun getBoolean(key: String): Boolean {
        check(isLoaded)
        return service.getFlag(key)
    }

    val canUnlockForRu: Boolean
        get() = getBoolean(CAN_UNLOCK_FOR_RU)


    /**
     * Called only from downloadFinish when the task succeeded, so failed fetches leave the active
     * values, the success timestamp and listeners untouched.
     */
    private fun downloadSuccess() {
        // The fetched values are activated before the model is updated, and the model before the
        // timestamp and notifications, so listeners see the new settings.
        service.activate()
        updateYoModel()
        setDownloadTimestamp(TimeUtils.now())
        onChange.dispatch(Unit)
    }

    /**
     * Computes how long to wait until one hour after the last attempt. With an attempt at 10:00
     * and now 10:20, delay = 3600000 + attempt - now = 2400000 ms (40 minutes). With no stored
     * attempt (0) it waits a full hour.
     */
    private fun scheduleNextDownloadTick() {
        val millis = TimeUtils.now()
        var delay = 0L
        val attemptTime = downloadAttemptTimestamp
        delay = if (attemptTime == 0L) {
            // 1 hour
            DOWNLOAD_INTERVAL_MS
        } else {
            // 1 hour after the last attempt
            DOWNLOAD_INTERVAL_MS + attemptTime - millis
        }
        // The debug flag overrides the computed delay with a 30 second cycle.
        if (DEBUG_NO_CACHE) {
           delay = 30000L
        }
        // If the hour has already passed, for example now 11:05 after a 10:00 attempt, the
        // negative delay becomes a one minute retry.
        if (delay < 0L) {
            // overdue, retry in a minute
            delay = 60000L
        }
        // Setting the delay, then stopping and starting, restarts the countdown with the delay
        // just computed.
        nextDownloadTimer.setDelay(delay)
        nextDownloadTimer.stop()
        nextDownloadTimer.start()
    }

    /**
     * The task registers its own start and finish handlers, so pendingDownloadTask and the
     * timestamps are updated through those callbacks, not here.
     */
    private fun startDownloadTask() {
        val task = createDownloadTask()
        task.start()
    }

    val medMaskPercent: Float
        get() {
            // The parameter is a percentage: 150 becomes 1.5 and is clamped to 1.0, while -20
            // becomes 0.0.
            val long = getLongParameter(MED_MASK_PERCENT) / 100.0f
            val mask = min(1.0f, max(0.0f, long))
            return mask
        }


    /**
     * Timer callback; a still-pending task is reported as an error, but a new task is started
     * regardless.
     */
    private fun tickDownload() {
        if (pendingDownloadTask != null) {
            ErrorReporter
                .logException(IllegalStateException("myPendingDownloadTask is not null"))
        }
        startDownloadTask()
    }

    /**
     * Copies config values into globals read elsewhere. The URL scheme falls back to plain http
     * when isHttpsBroken() is true.
     */
    private fun updateYoModel() {
        val scheme = if (this.isHttpsBroken()) "http://" else "https://"
        ServerUrlConfig.serverPrefix = scheme
        ServerUrlConfig.locationPrefix = scheme
        val model = YoModel
        if (model.haveRemoteConfig) {
            // Domain values are read through YoModel.remoteConfig, not through this instance.
            ServerUrlConfig.defaultDomain = model.remoteConfig.getString(ROOT_DOMAIN)
            ServerUrlConfig.russianDomain = model.remoteConfig.getString(RUSSIAN_DOMAIN)
            ServerUrlConfig.isSecureConnection = model.remoteConfig.getBoolean(ENABLE_DOMAIN_CHECKER)
            ServerUrlConfig.useStoredDomain =
                model.remoteConfig.getBoolean(ENABLE_LAST_CONNECTED_DOMAIN)
            ServerUrlConfig.isRussianAllowed = model.remoteConfig.getBoolean(YO_SERVER_CHECK_RUSSIAN_IN_LOCALE_LIST)
        }
        WeatherManager.transientRadius = getLongParameter(TRANSIENT_WEATHER_RADIUS_METERS)
        InternetLockManager.setServerAccessLock(serverAccessLock)
        WeatherManager.externalEnabled = getBoolean(FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT)
    }

    /**
     * Lets the values already held by the service be applied once the model has loaded, before any
     * new download.
     */
    fun afterYoModelLoaded() {
        updateYoModel()
    }

    /**
     * Builds the key from the request id, so "current" reads
     * current_download_on_user_entrance_timeout_sec; any other id is recorded and throws.
     */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long {
        if (requestId != "current" && requestId != "forecast") {
            ErrorReporter.setExtra("requestId", requestId)
            error("Unexpected requestId")
        }
        val timeoutSec = getLongParameter("${requestId}_download_on_user_entrance_timeout_sec")
        // Values under 300 seconds are reported and replaced by -1 unless MpLogger.rd is set, so
        // 120 yields -1 in that case.
        if (timeoutSec < 300 && !MpLogger.rd) {
            ErrorReporter.setExtra("timeoutSec", timeoutSec)
            ErrorReporter.logException(IllegalStateException("timeoutSec is less than expected, skipped"))
            return -1L
        }
        if (timeoutSec == -1L) {
            return -1L
        }
        // Converts seconds to milliseconds: 600 becomes 600000.
        return timeoutSec * 1000
    }

    /**
     * Always false off Android; on Android, an API level of 23 with a threshold of 24 reports
     * https as broken.
     */
    fun isHttpsBroken(): Boolean {
        if (!MpSystem.isAndroid()) return false
        val apiLevel = getLongParameter(HTTPS_STABLE_SINCE_ANDROID_API)
        return MpSystem.apiLevel() < apiLevel
    }

    /**
     * Off Android this always returns true. On Android it returns true only below the configured
     * API level.
     */
    fun isAggressiveBackgroundDownloadAllowed(): Boolean {
        val apiLevel = getLongParameter(AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API)
        if (!MpSystem.isAndroid()) return true
        return MpSystem.apiLevel() < apiLevel
    }

    fun getString(key: String): String? {
        check(isLoaded)
        val value = service.getString(key)
        // For the store type checked here, the monthly SKU value "unlimited_monthly" is swapped
        // for its "_fixed" variant, and all other keys pass through unchanged.
        if (MONTH_SKU == key && "unlimited_monthly" == value && CoreModel.store === StoreType.HUAWEI) {
            return "unlimited_monthly_fixed"
        }
        return value
    }

    /**
     * Same as getString but throws IllegalStateException when the service has no value.
     */
    fun requireString(key: String): String {
        return getString(key) ?: error("Required value was null.")
    }

    fun getLongParameter(key: String): Long {
        check(isLoaded)
        return service.getLong(key)
    }

    /**
     * Chooses the first rule that applies. No payments gives 0; an active promo event on the
     * checked store gives 40. A nonzero store subscription discount comes next, then the
     * subscription or plain discount depending on the license. A store subscription value of 0
     * falls through to the general keys.
     */
    val discountPercent: Int
        get() {
            val licenseManager = YoModel.licenseManager
            if (!CoreModel.isPaymentAllowed()) return 0

            if (CoreModel.isRuStore()) {
                if (isRustorePromoEvent()) {
                    return 40
                }
                val rustoreSubscriptionDiscountPercent =
                    getLongParameter(RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT)
                if (rustoreSubscriptionDiscountPercent != 0L) return rustoreSubscriptionDiscountPercent.toInt()
            }
            return getLongParameter(
                if (licenseManager.isSubscriptionPowered) SUBSCRIPTION_DISCOUNT_PERCENT else DISCOUNT_PERCENT
            ).toInt()
        }

    val rustorePromoEventId: String
        get() {
            // An absent id is returned as an empty string.
            return getString(RUSTORE_PROMO_EVENT_ID) ?: ""
        }
    fun createDownloadTask(): Task2 {
        // Cached values are accepted for 3300 seconds, five minutes under the hourly interval, and
        // the debug flag disables caching entirely.
        val expiration = if (DEBUG_NO_CACHE) 0L else CACHE_EXPIRATION_SEC
        val task = service.createFetchTask(expiration)

        task.onStartSignal.add() {
            downloadStarted(task)
        }

        task.onFinishSignal.add() {
            downloadFinish(task)
        }

        return task
    }

    /**
     * Records the attempt time before storing the task. A second fetch within 50 minutes of the
     * previous attempt is reported as too frequent, for example one 30 minutes later with
     * lastFetchAge 30.0. Zero or negative gaps, debug mode and MpLogger.rd skip the report.
     */
    fun downloadStarted(pendingDownloadTask: Task2?) {
        val newStamp = TimeUtils.now()
        val oldStamp = downloadAttemptTimestamp
        if (oldStamp != 0L) {
            val elapsed = newStamp - oldStamp
            if (elapsed > 0 && elapsed < 50 * 60000L && !DEBUG_NO_CACHE && !MpLogger.rd) {
                ErrorReporter.setExtra("lastFetchAge", elapsed / 60000.0f)
                ErrorReporter.logException(RuntimeException("Remote config is fetched too much frequently"))
            }
        }
        setDownloadAttemptTimestamp(newStamp)
        this.pendingDownloadTask = pendingDownloadTask
    }

    /**
     * The stored value is either the whole-list marker or ids joined by "|". Each id is matched as
     * a substring, so "abc|xyz" limits a provider id "provider_xyz_v2". An absent setting limits
     * nothing, and a null provider id is limited only by the whole-list marker.
     */
    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        val provider: String = getString(LIMIT_BACKGROUND_WEATHER) ?: return false
        if (LIMITED_BACKGROUND_WEATHER_PROVIDER_ALL == provider) {
            //  if all providers are limited in background
            return true
        }
        providerId ?: return false
        val providers = provider.split(LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX.toRegex()).toTypedArray()
        for (id in providers) {
            if (providerId.contains(id)) return true
        }
        return false
    }

    /**
     * A download is due when none has ever succeeded, when no attempt is stored, when more than an
     * hour has passed since the last attempt, or when debug mode is on.
     */
    fun isDownloadRequired(): Boolean {
        if (!wasDownloaded) return true
        val millis = TimeUtils.now()
        val lastFetchTimestamp = downloadAttemptTimestamp
        var isRequired = (lastFetchTimestamp == 0L) || (millis - lastFetchTimestamp > DOWNLOAD_INTERVAL_MS)
        isRequired = isRequired || DEBUG_NO_CACHE
        return isRequired
    }

    /**
     * Each call builds a fresh timer and attaches the tick listener. If a download is due and no
     * task is pending, it fetches at once. Otherwise it waits for the next scheduled tick.
     */
    fun start() {
        isStarted = true
        nextDownloadTimer = Timer(DOWNLOAD_INTERVAL_MS, 1)
        nextDownloadTimer.onTick.addListener(tickDownloadTimer)
        if (isDownloadRequired()) {
            if (pendingDownloadTask != null) {
                // already downloading
                return
            }
            startDownloadTask()
        } else {
            // not due yet, wait for the timer
            scheduleNextDownloadTick()
        }
    }

    /**
     * Declared as a property so start() can register the same listener object with the timer.
     */
    private val tickDownloadTimer = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            tickDownload()
        }
    }

    /**
     * Example: with the flag on and a threshold of 3, the third activity session is the first to
     * show it.
     */
    fun toShowPostSplashInterstitial(): Boolean {
        val isOn = getBoolean(POST_SPLASH_INTERSTITIAL)
        val activitySessionCount: Long = AppPreferences.getActivitySessionCount()
        val threshold = getLongParameter(PSI_MINIMAL_LAUNCH_COUNT)
        return isOn && activitySessionCount >= threshold
    }

    /**
     * Replaces each occurrence of the fixed host text in the configured base URL with the given
     * host, or with the current host when none is passed. A missing base URL throws.
     */
    fun buildForecaRadarBaseUrl(host: String? = null): String {
        @Suppress("LocalVariableName")
        val FORECA_RADAR_HOST = "weather-host.example"
        return checkNotNull(getString(FORECA_RADAR_BASE_URL)).replace(
            FORECA_RADAR_HOST,
            host ?: CoreModel.getCurrentHost()
        )
    }

    /**
     * The pending task is cleared before results are applied, so a failure still allows start() to
     * launch a new fetch later.
     */
    fun downloadFinish(task: Task2) {
        pendingDownloadTask = null
        if (task.isSuccess()) {
            downloadSuccess()
        }
        // re-schedule
        if (isStarted) {
            scheduleNextDownloadTick()
        }
    }

    /**
     * Requires the checked store, the enabled flag, a parsable start time not in the future and a
     * positive day count. A start at local midnight with 3 days stays active while now < start + 3
     * * 86400000 ms, that is, until midnight three days later.
     */
    fun isRustorePromoEvent(): Boolean {
        if (!CoreModel.isRuStore()) return false
        if (!getBoolean(RUSTORE_PROMO_EVENT_ENABLED)) return false
        val now = TimeUtils.localNow()
        val startedMillis = TimeUtils.parseTime(getString(RUSTORE_PROMO_EVENT_START_LOCAL_DATE))
        if (TimeUtils.isUnset(startedMillis)) return false
        if (startedMillis > now) return false
        val dayCount = getLongParameter(RUSTORE_PROMO_EVENT_DAY_COUNT).takeIf { it > 0 } ?: return false
        return now < startedMillis + dayCount * 86400000L
    }

    companion object {
        const val INTERNET_ACCESS_LOCK = "internet_access_lock"
        const val INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE =
            "internet_access_lock_before_version_code"
        const val FULL_VERSION_PRICE = "full_version_price"
        const val SIMPLE_BANNER_POLICY = "simple_banner_policy"
        const val POLICY_CONDITION = "condition"
        const val POLICY_ALWAYS = "always"
        const val IS_BELARUS = "is_belarus"
        const val IS_RUSSIA = "is_russia"

        const val SHOW_RADAR_BUTTON = "show_radar_button"
        const val PSI_MINIMAL_LAUNCH_COUNT = "psi_minimal_launch_count"
        const val POST_SPLASH_INTERSTITIAL = "post_splash_interstitial"

        const val MED_MASK_PERCENT = "med_mask_percent"

        const val WALLPAPER_FULL_SCREEN_DEFAULT = "wallpaper_full_screen_default"
        const val AD_SET_LOCATION = "ad_set_location"
        const val ENABLE_DOMAIN_CHECKER = "enable_domain_checker"
        const val ENABLE_LAST_CONNECTED_DOMAIN = "enable_last_connected_domain"
        const val ROOT_DOMAIN = "root_domain"
        const val RUSSIAN_DOMAIN = "russian_domain"
        const val YO_SERVER_CHECK_RUSSIAN_IN_LOCALE_LIST = "yo_server_check_russian_in_locale_list"
        const val AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API =
            "aggressive_background_download_forbidden_since_android_api"

        const val DISABLE_JOB_CONTROLLER_IF_AGGRESSIVE_BACKGROUND_DOWNLOAD_ALLOWED =
            "disable_job_controller_if_aggressive_background_download_allowed"
        const val JOB_CONTROLLER_UPDATE_INTERVAL_MINUTES =
            "job_controller_update_interval_minutes"
        const val LOCATION_ONBOARDING = "location_onboarding"
        const val TRANSIENT_WEATHER_RADIUS_METERS = "transient_weather_radius_meters"
        const val FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT = "first_home_weather_provider_is_default"
        const val CAN_UNLOCK_FOR_RU = "can_unlock_for_ru"
        const val FORECA_RADAR_LOGIN = "network_id_new"
        const val FORECA_RADAR_PASSWORD = "content_provider_id_new"
        const val FORECA_RADAR_US_ENABLED = "foreca_radar_us_enabled"
        const val FORECA_RADAR_ENABLED = "foreca_radar_enabled"
        private const val FORECA_RADAR_BASE_URL = "foreca_radar_base_url"
        const val RADAR_PRELOAD_FRAME_COUNT = "radar_preload_frame_count"
        const val RADAR_LOAD_HIGH_RES_TILES = "radar_load_high_res_tiles"
        const val RADAR_CAPABILITIES_EXPIRED_TIMEOUT_MIN = "radar_capabilities_expired_timeout_min"
        const val RADAR_LOAD_CAPS_ON_MAIN_WINDOW_OPEN = "radar_load_caps_on_main_window_open"

        const val SBER_PUBLISH_URL = "sber_publish_url"

        const val PURGE_APPDATA = "purge_appdata"
        const val SCHEDULE_DOWNLOADS_WHEN_FOREGROUND_SERVICE_2 =
            "schedule_downloads_when_foreground_service_2"
        private const val LIMIT_BACKGROUND_WEATHER = "limit_background_weather"
        const val LIMIT_BACKGROUND_WEATHER_DELAY_MS = "limit_background_weather_delay_ms"
        /**
         * The same suffix that getWeatherDownloadOnUserEntranceTimeoutMs appends to "current" or
         * "forecast".
         */
        const val POSTFIX_WEATHER_DOWNLOAD_ON_USER_ENTRANCE_TIMEOUT_SEC =
            "_download_on_user_entrance_timeout_sec"

        private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_ALL = "all"
        /**
         * A regex for a literal pipe, since a bare "|" would split between every character.
         */
        private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX = "\\|"


        const val PHOTO_LANDSCAPE_MAGIC_PARALLAX = "photo_landscape_magic_parallax"

        const val FILLWORDS_SHOW_MENU_ITEM = "fillwords_show_menu_item"

        const val RAIN_NOTIFICATION_CHECKS_WEATHER = "rain_notification_checks_weather"
        const val EXIT_AD_MINIMAL_LAUNCH_COUNT = "exit_ad_minimal_launch_count"
        const val EXIT_AD_HIDE_CHECKBOX_LAUNCH_COUNT = "exit_ad_hide_checkbox_launch_count"
        const val EXIT_AD_SHOW_AGAIN_CHECKBOX = "exit_ad_show_again_checkbox"
        const val HTTPS_STABLE_SINCE_ANDROID_API = "https_stable_since_android_api"

        const val PSI_DISPLAY_TIMEOUT_SEC = "psi_display_timeout_sec"
        const val PSI_BUY_UNLIMITED_TIMEOUT_SEC = "psi_buy_unlimited_timeout_sec"
        const val PSI_LOAD_TIMEOUT_SEC = "psi_load_timeout_sec"


        private const val DISCOUNT_PERCENT = "discount_percent"


        const val RUSTORE_PROMO_EVENT_ID = "rustore_promo_event_id"

        const val RUSTORE_PROMO_EVENT_ENABLED = "rustore_promo_event_enabled"


        private const val RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT =
            "rustore_subscription_discount_percent"
        const val RUSTORE_PROMO_EVENT_START_LOCAL_DATE =
            "rustore_promo_event_start_local_date"
        const val RUSTORE_PROMO_EVENT_DAY_COUNT =
            "rustore_promo_event_day_count"

        private const val SUBSCRIPTION_DISCOUNT_PERCENT = "subscription_discount_percent"


        const val TEMPERATURE_LEAP_THRESHOLD = "temperature_leap_threshold"
        const val SHOW_WEATHER_IN_LOCATION_SEARCH = "show_weather_in_location_search"
        const val PAYMENT_IS_BACK_RU = "payment_is_back_ru"
        const val INTERSTITIAL_TIMEOUT_SEC = "interstitial_timeout_sec"
        const val INTERSTITIAL_MINIMAL_LAUNCH_COUNT = "interstitial_minimal_launch_count"
        const val INTERSTITIAL_FIRST_SKIP_COUNT = "interstitial_first_skip_count"
        const val FIVE_STAR_TRICK = "five_star_trick"
        const val FIVE_STAR_TRICK_MIN_STARS = "five_star_trick_min_stars"
        const val IN_APP_REVIEWS = "in_app_reviews"

        const val HIDE_LANDSCAPE_BANNER = "hide_landscape_banner"
        const val YANDEX_BANNER_ID = "yandex_banner_id"

        const val YANDEX_REWARDED_VIDEO_ID = "yandex_rewarded_video_id"
        const val YANDEX_NATIVE_POPUP_ID = "yandex_native_popup_id"
        const val YANDEX_BANNER_RADAR_ID = "yandex_banner_radar_id"

        const val OVERFLOW_NOTIFICATION_NOT_AD = "overflow_notification_not_ad"
        const val OVERFLOW_NOTIFICATION_TEXT = "overflow_notification_text"
        const val OVERFLOW_NOTIFICATION_URL = "overflow_notification_url"

        const val MANDATORY_VERSION_CODE = "mandatory_version_code"
        const val BETA_VERSION_CODE = "beta_version_code"
        const val RELEASE_VERSION_CODE = "release_version_code"

        const val MONTH_SKU = "month_sku"
        const val YEAR_SKU = "year_sku"


        const val SALE_YEAR_SKU = "sale_year_sku"
        const val SHOW_DISTRICT_IN_HEADER = "show_region_in_header"
        const val WARN_FIREBASE_DISTRIBUTION = "warn_firebase_distribution"
        const val WARN_FIREBASE_DISTRIBUTION_RU = "warn_firebase_distribution_ru"

        const val RU_ADS = "ru_ads"
        const val RU_AD_PROVIDERS = "ru_ad_providers"

        /**
         * 3600000 ms, used as the refresh period and as the initial timer delay.
         */
        const val DOWNLOAD_INTERVAL_MS = 1000L * 60 * 60 * 1
        /**
         * 3600 - 300 = 3300 seconds; max keeps it from going negative if the interval is ever
         * below five minutes.
         */
        val CACHE_EXPIRATION_SEC = max(0L, DOWNLOAD_INTERVAL_MS / 1000 - 300)

        @JvmField
        var DEBUG_NO_CACHE = false

        /**
         * Stored as a formatted string, so reads go through TimeUtils.parseTime.
         */
        fun setDownloadAttemptTimestamp(value: Long) {
            val string = TimeUtils.formatTimestamp(value)
            KeyValueStore.putString("remoteConfigDownloadAttemptTimestamp", string)
        }

        val downloadTimestamp: Long
            get() {
                val string = KeyValueStore.getString("remoteConfigDownloadTimestamp")
                return TimeUtils.parseTime(string)
            }

        fun setDownloadTimestamp(value: Long) {
            KeyValueStore.putString(
                "remoteConfigDownloadTimestamp", TimeUtils.formatTimestamp(value)
            )
        }

        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            // Stores an attempt time of 0, the value that scheduleNextDownloadTick and
            // isDownloadRequired treat as no previous attempt.
            setDownloadAttemptTimestamp(0L)
        }

        val downloadAttemptTimestamp: Long
            get() = TimeUtils.parseTime(KeyValueStore.getString("remoteConfigDownloadAttemptTimestamp"))
    }
}
