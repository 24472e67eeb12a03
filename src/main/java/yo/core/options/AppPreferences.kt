/*
 * Typed accessors over the CoreModel.remoteConfig key-value store, one getter and setter per key.
 * Instants such as the activity stop, destroy, pause and next purge times are saved as strings
 * with TimeUtils.formatTimestamp and read back with TimeUtils.parseTime. Counters and some times
 * use getLong and putLong. Optional strings are written through putString, which removes the key
 * for null, and most flags are written through putBoolean. @JvmStatic lets Java call the annotated
 * members as static methods.
 */
package yo.core.options

import app.store.CoreModel
import app.util.AdsState
import rs.core.MpLogger
import time.TimeUtils

object AppPreferences {

    /**
     * Computed once, when the object is first used, so later changes to MpLogger.rd or
     * AdsState.bannerShown are not picked up. If rd is true the interval is 10,000 ms. If rd is
     * false and bannerShown is true it is 86,400,000 ms (one day). If both are false it is
     * 86,400,000 × 30 = 2,592,000,000 ms (30 days).
     */
    @JvmField
    val purgeIntervalMs = if (MpLogger.rd) 1000L * 10 else if (AdsState.bannerShown) 86400000L else 86400000L * 30

    /**
     * A missing key counts as enabled, because the default passed is true.
     */
    @JvmStatic
    fun isAdsEnabled(): Boolean = getBoolean("ads_enabled", true)


    /**
     * Reads back the string form that setActivityStopTime formats, so both sides must keep using
     * the same TimeUtils pair. The destroy and pause timestamps below work the same way.
     */
    @JvmStatic
    fun getActivityStopTime(): Long = TimeUtils.parseTime(CoreModel.remoteConfig.getString("activity_stop_timestamp"))
    @JvmStatic
    fun setActivityStopTime(value: Long) = putString("activity_stop_timestamp", TimeUtils.formatTimestamp(value))

    @JvmStatic
    fun getAppDestroyTimestamp() = TimeUtils.parseTime(CoreModel.remoteConfig.getString("appDestroyTimestamp"))
    @JvmStatic
    fun setAppDestroyTimestamp(value: Long) = putString("appDestroyTimestamp", TimeUtils.formatTimestamp(value))

    @JvmStatic
    fun getAppPauseTimestamp() = TimeUtils.parseTime(CoreModel.remoteConfig.getString("app_pause_timestamp"))
    @JvmStatic
    fun setAppPauseTimestamp(value: Long) = putString("app_pause_timestamp", TimeUtils.formatTimestamp(value))

    @JvmStatic
    fun isFixAerisStationPrefixesMigrated() = CoreModel.remoteConfig.getBoolean("fix_aeris_station_prefixes_migrated_2")
    @JvmStatic
    fun setFixAerisStationPrefixesMigrated(value: Boolean) = putBoolean("fix_aeris_station_prefixes_migrated_2", value)
    /**
     * The last-good provider ids and provider lists are read with findString. Their setters pass
     * null through putString, which deletes the key.
     */
    @JvmStatic
    fun getLastGoodBannerProviderId(): String? = CoreModel.remoteConfig.findString("last_good_banner_provider_id")
    @JvmStatic
    fun setLastGoodBannerProviderId(value: String?) = putString("last_good_banner_provider_id", value)
    @JvmStatic
    fun getLastGoodRewardedProviderId(): String? = CoreModel.remoteConfig.findString("last_good_rewarded_provider_id")
    @JvmStatic
    fun setLastGoodRewardedProviderId(value: String?) = putString("last_good_rewarded_provider_id", value)
    @JvmStatic
    fun getLastGoodNativeProviderId(): String? = CoreModel.remoteConfig.findString("last_good_native_provider_id")
    @JvmStatic
    fun setLastGoodNativeProviderId(value: String?) = putString("last_good_native_provider_id", value)
    @JvmStatic
    fun getLastRewardedProviders(): String? = CoreModel.remoteConfig.findString("last_rewarded_providers")
    @JvmStatic
    fun setLastRewardedProviders(value: String?) = putString("last_rewarded_providers", value)
    @JvmStatic
    fun getLastNativeProviders(): String? = CoreModel.remoteConfig.findString("last_native_providers")
    @JvmStatic
    fun setLastNativeProviders(value: String?) = putString("last_native_providers", value)
    @JvmStatic
    fun setLastBannerProviders(value: String?) = putString("last_banner_providers", value)
    @JvmStatic
    fun getLastBannerProviders(): String? = CoreModel.remoteConfig.findString("last_banner_providers")

    @JvmStatic
    fun isLandscapeMovedToStorage(): Boolean = CoreModel.remoteConfig.getBoolean("landscape_moved_to_storage")
    @JvmStatic
    fun setLandscapeMovedToStorage(value: Boolean) = putBoolean("landscape_moved_to_storage", value)

    /** When the app was first started (MigrationController copies a legacy value in once). */
    @JvmStatic
    fun getStartTime(): Long = CoreModel.remoteConfig.getLong("start_time", 0L)
    /**
     * Written with putLong directly, so this setter has no removal path, unlike the string
     * setters.
     */
    @JvmStatic
    fun setStartTime(value: Long) = CoreModel.remoteConfig.putLong("start_time", value)

    /** The start time an old version kept; where it kept it is shown nowhere, so none is found (README). */
    @JvmStatic
    fun getLegacyStartTime(): Long = 0L

    @JvmStatic
    fun isLegacyDataMigrated(): Boolean = CoreModel.remoteConfig.getBoolean("legacy_data_migrated")
    @JvmStatic
    fun setLegacyDataMigrated(value: Boolean) = putBoolean("legacy_data_migrated", value)

    @JvmStatic
    fun getSavedAuthorLandscapeCounter(): Long = CoreModel.remoteConfig.getLong("savedAuthorLandscapeCounter", 0L)
    @JvmStatic
    fun setSavedAuthorLandscapeCounter(value: Long) = CoreModel.remoteConfig.putLong("savedAuthorLandscapeCounter", value)

    /** The current moment, the time a guide's tip moment (AppOptions.getTipMoment) is due at. */
    @JvmStatic
    fun getCurrentMoment(): Long = TimeUtils.now()

    @JvmStatic
    fun getActivitySessionCount(): Long = CoreModel.remoteConfig.getLong("activity_session_count", 0L)
    @JvmStatic
    fun setActivitySessionCount(value: Long) = CoreModel.remoteConfig.putLong("activity_session_count", value)

    @JvmStatic
    fun isLocationOnboardingSeen(): Boolean = CoreModel.remoteConfig.getBoolean("pref_location_onboarding_seen")

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) = putBoolean("pref_location_onboarding_seen", value)

    /**
     * Last new landscapes check time.
     */
    @JvmStatic
    fun getNewLandscapesCheckGmt(): Long = CoreModel.remoteConfig.getLong("new_landscapes_check_gmt")
    /**
     * Kept as a raw long, unlike nextFilesPurgeGmt, which is stored as a formatted string.
     */
    @JvmStatic
    fun setNewLandscapesCheckGmt(value: Long) = CoreModel.remoteConfig.putLong("new_landscapes_check_gmt", value)

    @JvmStatic
    fun isNewLandscapesNotificationPending(): Boolean = CoreModel.remoteConfig.getBoolean("new_landscapes_notification_pending")
    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) = putBoolean("new_landscapes_notification_pending", value)

    /**
     * Parsed from the string that setNextFilesPurgeGmt writes, in the same format as the other
     * timestamp keys.
     */
    @JvmStatic
    fun getNextFilesPurgeGmt(): Long = TimeUtils.parseTime(CoreModel.remoteConfig.getString("nextFilesPurgeGmt"))
    @JvmStatic
    fun setNextFilesPurgeGmt(value: Long) = putString("nextFilesPurgeGmt", TimeUtils.formatTimestamp(value))


    /**
     * The default of -1 marks that no version code has been recorded yet.
     */
    @JvmStatic
    fun getLastVersionCode() = CoreModel.remoteConfig.getInt("last_version_code", -1)
    @JvmStatic
    fun setLastVersionCode(value: Int) = CoreModel.remoteConfig.putInt("last_version_code", value)

    /**
     * A missing key reads as 0 launches.
     */
    @JvmStatic
    fun getLaunchCount() = CoreModel.remoteConfig.getLong("launchCount", 0L)
    @JvmStatic
    fun setLaunchCount(value: Long) = CoreModel.remoteConfig.putLong("launchCount", value)

    @JvmStatic
    fun getLastConnectedRootDomainId(): String?  = CoreModel.remoteConfig.findString("lastConnectedRootDomainId")
    @JvmStatic
    fun setLastConnectedRootDomainId(value: String?) = putString("lastConnectedRootDomainId", value)

    @JvmStatic
    fun setLastConnectedRootDomainTimestamp(value: Long) = putString("lastConnectedRootDomainTimestamp", TimeUtils.formatTimestamp(value))

    @JvmStatic
    fun getClientId(): String? = CoreModel.remoteConfig.getString("clientId")
    @JvmStatic
    fun setClientId(value: String?) = putString("clientId", value)

    @JvmStatic
    fun getUserRootDomain(): String? = CoreModel.remoteConfig.findString("userRootDomain")
    @JvmStatic
    fun setUserRootDomain(value: String?) = putString("userRootDomain", value)

    fun getLastHomeCountryCode(): String? = CoreModel.remoteConfig.getString("last_home_country_code", null)

    /**
     * Returns without writing when the stored value already equals the new one, including null to
     * null. Unlike the other string setters, it calls remoteConfig.putString directly instead of
     * this object's null-removing putString.
     */
    fun setLastHomeCountryCode(value: String?) {
        if (getLastHomeCountryCode() == value) return
        CoreModel.remoteConfig.putString("last_home_country_code", value)
    }

    /**
     * Shared writer for optional strings. A non-null value is stored, and null removes the key, so
     * readers see it as absent. For example, setUserRootDomain(null) deletes userRootDomain
     * instead of storing anything.
     */
    @JvmStatic
    fun putString(key: String, value: String?) {
        if (value != null) {
            CoreModel.remoteConfig.putString(key, value)
        } else {
            CoreModel.remoteConfig.remove(key)
        }
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = CoreModel.remoteConfig.putBoolean(key, value)

    /**
     * Passes defaultValue on to remoteConfig. isAdsEnabled uses it with true.
     */
    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean) = CoreModel.remoteConfig.getBoolean(key, defaultValue)

}
