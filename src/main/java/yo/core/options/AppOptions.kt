package yo.core.options

import app.platform.RecentItemsController
import config.FeatureFlags
import rs.core.event.EventDispatcher
import time.TimeUtils

/**
 * The user's app options: guides and tips seen, switches of the settings screens, and the times
 * and counters the guides keep. Each option is kept under "options.<name>" in the app's settings
 * store; a write that changes a value dispatches the option's name on [onChange].
 */
object AppOptions {
    @JvmField
    val instance = this

    private const val PREFIX = "options."
    private val store = RecentItemsController

    @JvmField
    val onChange = EventDispatcher<String>()

    private fun getBoolean(name: String, defaultValue: Boolean = false) = store.getBoolean(PREFIX + name, defaultValue)
    private fun getInt(name: String, defaultValue: Int = 0) = store.getInt(PREFIX + name, defaultValue)
    private fun getLong(name: String, defaultValue: Long = 0L) = store.getLong(PREFIX + name, defaultValue)
    private fun getString(name: String): String? = store.findString(PREFIX + name)

    private fun put(name: String, value: Any?) {
        val key = PREFIX + name
        if (store[key] == value) return
        when (value) {
            null -> store.remove(key)
            is Boolean -> store.putBoolean(key, value)
            is Int -> store.putInt(key, value)
            is Long -> store.putLong(key, value)
            else -> store.putString(key, value.toString())
        }
        onChange.dispatch(name)
    }

    /** Removes every option, so each reads its default again. */
    fun reset() {
        for (key in store.keys().filter { it.startsWith(PREFIX) }) store.remove(key)
        onChange.dispatch("")
    }

    /** An on/off option of the settings screens. */
    class Switch(private val name: String, private val defaultValue: Boolean) {
        var isEnabled: Boolean
            get() = getBoolean(name, defaultValue)
            set(value) = put(name, value)

        fun setActive(value: Boolean) {
            isEnabled = value
        }

        fun isUpdateEnabled(): Boolean = isEnabled
    }

    /** A guide shown now and then: when it was last shown and how many showings are left. */
    class GuideState(private val name: String) {
        var lastShownTime: Long
            get() = getLong("$name.lastShownTime")
            set(value) = put("$name.lastShownTime", value)
        var countdown: Int
            get() = getInt("$name.countdown")
            set(value) = put("$name.countdown", value)
    }

    /** A reminder the user may turn off, with the time it was last shown. */
    class Reminder(private val name: String) {
        fun isEnabled(): Boolean = getBoolean("$name.enabled", true)
        fun setEnabled(value: Boolean) = put("$name.enabled", value)
        fun getLastShownTime(): Long = getLong("$name.lastShownTime")
        fun setLastShownTime(value: Long) = put("$name.lastShownTime", value)
    }

    /** The newer version offered to the user. */
    class UpdateOffer {
        fun getVersionCode(): Int = getInt("updateOffer.versionCode")
        fun setVersionCode(value: Int) = put("updateOffer.versionCode", value)
    }

    /** Landscape ids, in the order they were added. */
    class IdList(private val name: String) {
        fun add(id: String) {
            val ids = getString(name)?.split('\n') ?: emptyList()
            put(name, (ids + id).joinToString("\n"))
        }
    }

    @JvmField
    val paymentState = GuideState("paymentIsBack")
    @JvmField
    val alarmState = GuideState("alarmClock")
    @JvmField
    val playback = Switch("playback", true)
    @JvmField
    val notifications = Switch("notifications", true)
    @JvmField
    val events = Switch("events", true)
    @JvmField
    val parallax = Switch("parallax", true)
    private val surprises = Switch("surprises", true)
    private val accelerometer = Switch("accelerometer", true)
    private val betaUpdates = Switch("betaUpdates", false)
    private val migrationOptions = Reminder("migration")
    private val backgroundLocationOptions = Reminder("backgroundLocation")
    private val updateOffer = UpdateOffer()
    private val landscapeStore = IdList("landscapeStore")
    private val nativeLandscapeHistory = IdList("nativeLandscapeHistory")

    private val eggHunt = Switch("eggHunt", true)
    fun getEggHunt() = eggHunt
    fun getParallax() = parallax
    fun getSurprises() = surprises
    fun getAccelerometer() = accelerometer
    fun getBetaUpdates() = betaUpdates
    fun getBuildOptions() = betaUpdates
    fun getMigrationOptions() = migrationOptions
    fun getBackgroundLocationOptions() = backgroundLocationOptions
    fun getUpdateOffer() = updateOffer
    fun landscapeStore() = landscapeStore
    fun getNativeLandscapeHistory() = nativeLandscapeHistory

    // Versions. The last version code is the one AppPreferences keeps in the same store.
    val lastVersionCode: Int
        get() = store.getInt("last_version_code", -1)

    fun getVersionCode(): Int = lastVersionCode

    fun getFirstLaunchVersion(): String? = getString("firstLaunchVersion")

    /** The first launch records the app's version name and code. */
    fun setFirstLaunchVersion(value: String) {
        put("firstVersionCode", FeatureFlags.getVersionCode())
        put("firstLaunchVersion", value)
    }

    fun getFirstVersionCode(): Int = getInt("firstVersionCode")

    val installVersionCode: Int
        get() = getFirstVersionCode()

    var isUpgraded461: Boolean
        get() = getBoolean("upgraded461")
        set(value) = put("upgraded461", value)
    var isUpgraded535: Boolean
        get() = getBoolean("upgraded535")
        set(value) = put("upgraded535", value)

    @JvmStatic
    fun isDefaultsApplied() = getBoolean("defaultsApplied")
    @JvmStatic
    fun setDefaultsApplied(value: Boolean) = put("defaultsApplied", value)
    @JvmStatic
    fun setLegacyModeEnabled(value: Boolean) = put("legacyMode", value)
    @JvmStatic
    fun setLegacyHintEnabled(value: Boolean) = put("legacyHint", value)
    fun setUpgradeNoticePending(value: Boolean) = put("upgradeNoticePending", value)

    // Tips, guides and features the user has seen. A guide keeps a state and a moment; -1 is no
    // moment, and a tip is due once the current moment reaches its moment.
    // A shown tip is a seen feature: guides mark one and read the other under the same id.
    fun isTipShown(id: String) = isFeatureSeen(id)
    fun markGuideShown(id: String) = markFeatureSeen(id)
    fun isFeatureSeen(id: String) = getBoolean("featureSeen.$id")
    fun markFeatureSeen(id: String) = put("featureSeen.$id", true)
    fun isFeatureUsed(id: String) = getBoolean("featureUsed.$id")
    fun markFeatureUsed(id: String) = put("featureUsed.$id", true)
    fun setTutorialInspectorTouchDone(value: Boolean) = put("inspectorGuideShown", value)
    fun isInspectorGuideShown() = getBoolean("inspectorGuideShown")

    fun getTipMoment(id: String): Long = getLong("guide.$id.moment", -1L)
    @JvmStatic
    fun setTimestamp(id: String, value: Long) = put("guide.$id.moment", value)
    fun setLongOption(id: String, value: Long) = setTimestamp(id, value)
    fun putLong(id: String, value: Long) = setTimestamp(id, value)
    fun setGuideLaunchTime(id: String, value: Long) = setTimestamp(id, value)
    fun setIntOption(id: String, value: Int) = put("guide.$id.state", value)
    fun putInt(id: String, value: Int) = setIntOption(id, value)
    fun setGuideState(id: String, value: Int) = setIntOption(id, value)

    /** Makes a guide due that was never handled (no state and no moment yet). */
    @JvmStatic
    fun setFlag(id: String) {
        if (getInt("guide.$id.state") == 0 && getTipMoment(id) == -1L) setTimestamp(id, 0L)
    }

    fun isPromoEnabled() = getBoolean("promoEnabled")
    fun getSaleStartTime() = getLong("saleStartTime")
    fun setSaleStartTime(value: Long) = put("saleStartTime", value)
    fun setCounter(id: String, value: Long) = put("counter.$id", value)
    fun setCounterTrigger(id: String, value: Long) = put("counter.$id.trigger", value)
    fun getCounterTrigger(id: String): Long = getLong("counter.$id.trigger")

    fun isPhotoLandscapeTooltipShown() = isTipShown("photoLandscape")
    fun hasPhotoLandscape() = getBoolean("hasPhotoLandscape")
    fun isHudHintShown() = isTipShown("hudHint")

    var isSubscriptionOfferSeen: Boolean
        get() = getBoolean("subscriptionOfferSeen")
        set(value) = put("subscriptionOfferSeen", value)

    fun isRuStoreGuideShown() = isSubscriptionOfferSeen

    fun setOpenAnyLandscapeOffered(value: Boolean) = put("openAnyLandscapeOffered", value)
    fun isOpenAnyLandscapeGuideShown() = getBoolean("openAnyLandscapeOffered")

    fun getReportWeatherGuideCount() = getInt("reportWeatherGuideCount")
    fun setReportWeatherGuideCount(value: Int) = put("reportWeatherGuideCount", value)
    fun getRadarGuideCount() = getInt("radarGuideCount")
    fun setRadarGuideCount(value: Int) = put("radarGuideCount", value)
    fun getLandscapeDiscoveryGuideCount() = getInt("landscapeDiscoveryGuideCount")
    fun setLandscapeDiscoveryGuideCount(value: Int) = put("landscapeDiscoveryGuideCount", value)
    fun isLandscapeDiscoveryDone() = getBoolean("landscapeDiscoveryDone")
    fun isLandscapeDiscoveryDisabled() = getBoolean("landscapeDiscoveryDisabled")

    var promptCount: Int
        get() = getInt("notificationPromptCount")
        set(value) = put("notificationPromptCount", value)

    fun isNotificationPromptDisabled() = getBoolean("notificationPromptDisabled")
    fun setPermissionRequested(value: Boolean) = put("permissionRequested", value)

    // Swipe guides: the time swipe, and the hud swiped down (shown) and up (hidden).
    fun isSwipeGuideComplete() = getBoolean("timeSwipeLearned")
    fun setTimeSwipeLearned(value: Boolean) = put("timeSwipeLearned", value)
    fun getSwipeReminderCount() = getInt("swipeReminderCount")
    fun getSwipeReminderTime() = getLong("swipeReminderTime")

    /** Each count of the swipe reminder stamps its time, which starts the next reminder period. */
    fun setSwipeReminderCount(value: Int) {
        put("swipeReminderTime", TimeUtils.now())
        put("swipeReminderCount", value)
    }

    fun setHudShown(value: Boolean) = put("hudShown", value)
    fun isHudSwipeDownDone() = getBoolean("hudShown")
    fun setHudHidden(value: Boolean) = put("hudHidden", value)
    fun isHudHidden() = getBoolean("hudHidden")
    fun isHudSwipeUpDone() = isHudHidden()
    fun setHudExpandLearned(value: Boolean) = put("hudExpandLearned", value)
    fun isHudSwipeGuideSeen() = getBoolean("hudExpandLearned")
    fun setHudTutorialClosed(value: Boolean) = put("hudTutorialClosed", value)
    fun isHudSwipeGuideDisabled() = getBoolean("hudTutorialClosed")

    // Rating.
    var lastRatedTime: Long
        get() = getLong("lastRatedTime")
        set(value) = put("lastRatedTime", value)
    var remindAfter: Long
        get() = getLong("rateRemindAfter")
        set(value) = put("rateRemindAfter", value)

    fun isRated() = !TimeUtils.isUnset(lastRatedTime)
    fun isRateForced() = getBoolean("rateForced")
    fun setRateClickTime(value: Long) = put("rateClickTime", value)

    // Landscapes.
    fun setLandscapeSelected(value: Boolean) = put("landscapeSelected", value)
    fun setLandscapeChosen(value: Boolean) = setLandscapeSelected(value)
    fun wasLandscapeSelected() = getBoolean("landscapeSelected")
    fun getLastLandscapeVisitTime() = getLong("lastLandscapeVisitTime")
    fun isLandscapeVisited() = !TimeUtils.isUnset(getLastLandscapeVisitTime())
    /** The settings' "Animate photo-landscapes" switch is the magic parallax of photo landscapes. */
    fun isPhotoLandscapesAnimated() = isMagicParallaxEnabled
    fun setPhotoLandscapesAnimated(value: Boolean) = put("magicParallax", value)
    fun isWaterEnabled() = getBoolean("water", true)
    fun setWaterEnabled(value: Boolean) = put("water", value)
    var isIceEnabled: Boolean
        get() = getBoolean("ice", true)
        set(value) = put("ice", value)
    var isMagicParallaxEnabled: Boolean
        get() = getBoolean("magicParallax", true)
        set(value) = put("magicParallax", value)
    var lastShownDay: Long
        get() = getLong("lastShownDay")
        set(value) = put("lastShownDay", value)

    /** The folder the user picked for landscapes (a SAF tree uri), null when none. */
    val storageUri: String?
        get() = getString("storageUri")

    fun storageUri(): String? = storageUri
    fun setStorageUri(value: String?) = put("storageUri", value)
    fun isExternalStorageWarningEnabled() = getBoolean("externalStorageWarning", true)
    fun setExternalStorageWarningEnabled(value: Boolean) = put("externalStorageWarning", value)

    // Screen, time and startup.
    fun isHomeOverride() = getBoolean("homeDeviceTime")
    fun setHomeDeviceTime(value: Boolean) = put("homeDeviceTime", value)
    /** The stored choice of device time for home, null while the user never set it. */
    fun getHomeDeviceTime(): Boolean? = if (store.has(PREFIX + "homeDeviceTime")) isHomeOverride() else null

    /** The GMT correction in minutes, found against the server's time. */
    fun getBaseTime() = getInt("gmtCorrection")
    fun setGmtCorrection(value: Int) = put("gmtCorrection", value)
    fun isFullScreen() = getBoolean("fullScreen")
    fun setFullScreen(value: Boolean?) = put("fullScreen", value)
    /** The TV keeps its screen on while its "Disable screensaver" step is on. */
    fun keepScreenOn() = isScreensaverDisabled()
    fun isScreensaverDisabled() = getBoolean("screensaverDisabled")
    fun setScreensaverDisabled(value: Boolean) = put("screensaverDisabled", value)
    fun isLowPowerEnabled() = getBoolean("lowPower")
    fun setLowPowerEnabled(value: Boolean) = put("lowPower", value)
    fun isMinimalUi() = getBoolean("minimalUi")
    fun isDebugEnabled() = getBoolean("debug")
    fun setStartupAction(value: String?) = put("startupAction", value)
    fun isExitConfirmationEnabled() = getBoolean("exitConfirmation")
    fun setExitConfirmationEnabled(value: Boolean) = put("exitConfirmation", value)
    fun isNoAdsOnLaunchEnabled() = getBoolean("noAdsOnLaunch")
    fun setNoAdsOnLaunchEnabled(value: Boolean) = put("noAdsOnLaunch", value)
    fun isPsiDisabled() = getBoolean("psiDisabled")
    fun isPremium() = getBoolean("premium")
    fun isOnboardingDone() = getBoolean("onboardingDone")
    fun isSaleHighlightEnabled() = getBoolean("saleHighlight", true)
    fun isFreeVersionEnabled() = getBoolean("freeVersion", true)

    var rainCheckTime: Long
        get() = getLong("rainCheckTime")
        set(value) = put("rainCheckTime", value)
}
