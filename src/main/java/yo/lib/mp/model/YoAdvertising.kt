/*
 * Chooses which ad providers serve ads and translates AdMob unit ids into other networks' ids.
 * initToUseRussianNetwork sets a flag that composeAdProviderQueue later reads from the shared
 * YoModel.ad instance, together with the home location, account estimates and language, to build
 * an ordered provider array. resolveUnitId treats an AdMob id as the common key: in testing builds
 * it first tries the matching test id from admobUnitIdToTestIdMap, then looks up the network's id
 * through mapYandexBlockId or networkToUnitMap. Providers and the consent controller are assigned
 * from outside and are checked for null only when used.
 */
package yo.lib.mp.model

import app.location.LocationRepository
import app.store.CoreModel
import app.store.StoreType
import i18n.Localizer
import report.ErrorReporter
import rs.core.MpLogger
import advertising.ConsentController
import ads.StateListener as ProviderData
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess

class YoAdvertising {
    val canRequestAds = true
    /**
     * Reading any of these owners before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rewardedVideoOwner: RewardedVideoOwner
    lateinit var interstitialOwner: InterstitialOwner
    lateinit var nativeSplashOwner: NativeSplashAdOwner

    /**
     * Computed once, on first access, as an array holding only yandexAdvertising. checkNotNull
     * throws if that is still null at that point, and later reassignments of yandexAdvertising are
     * not seen here.
     */
    val ruProviders: Array<ProviderData> by lazy {
        YoModel.remoteConfig.getString("ru_ad_providers")
        arrayOf(checkNotNull(yandexAdvertising))
    }

    /**
     * Make decision whether to use Russian ad network or not based on store type
     * and user origin when available.
     */
    var toUseRussianNetwork = false
        private set

    /**
     * If the user origin is not yet known, this only reports it and still decides from the current
     * estimates. Alternative stores always use the Russian network. Otherwise the store must not
     * be Huawei, the account estimate must be Russia, and the remote "ru_ads" flag must be on;
     * remoteConfig is read only when the store and estimate checks both pass.
     */
    fun initToUseRussianNetwork() {
        val licenseManager = YoModel.licenseManager
        if (!licenseManager.wasUserOriginDetected) {
            ErrorReporter.report(java.lang.IllegalStateException("user origin is not detected yet"))
        }
        toUseRussianNetwork = CoreModel.instance.isAlternativeStore() ||
                (CoreModel.store != StoreType.HUAWEI && licenseManager.isRussiaAccountEstimation && YoModel.remoteConfig.getBoolean("ru_ads"))
    }

    val personizedAdsAllowed: Boolean
        get() = true

    var yandexAdvertising: ProviderData? = null

    var myTargetAdvertising: ProviderData? = null

    var consentController: ConsentController? = null

    /**
     * Throws IllegalStateException if no controller has been assigned.
     */
    fun requestConsentController(): ConsentController {
        return checkNotNull(consentController)
    }

    /**
     * Returns ad providers queue.
     */
    fun composeAdProviderQueue(): Array<ProviderData> {
        // The checks run in order. A private home gets the primary provider alone. The
        // Russian-network flag gets ruProviders. A home that is not the first location, with no
        // Belarus estimate and a non-Russian language, gets myTarget alone. Anything else gets
        // ruProviders followed by myTarget. Example: with the flag off, a non-private first
        // location gives [yandex, myTarget].
        val homeLocation = YoModel.locationManager.getHomeId()
        val currentLocationInfo = LocationRepository.requireById(homeLocation)
        Localizer.getLanguage(Localizer.currentLocale())
        if (currentLocationInfo.isPrivate()) {
            return arrayOf(checkNotNull(YoAdvertisingAccess.primaryAdvertising))
        }

        // Read from YoModel.ad rather than this object, so initToUseRussianNetwork must have run
        // on that instance.
        if (YoModel.ad.toUseRussianNetwork) {
            if (ruProviders.isEmpty()) {
                ErrorReporter.report(IllegalStateException("ruProviders is empty"))
                // Reports instead of throwing, then falls back to myTarget alone.
                return arrayOf(checkNotNull(YoAdvertisingAccess.advertising?.myTargetAdvertising))
            }
            return ruProviders
        }

        if (!currentLocationInfo.isFirstLocation() && !YoModel.licenseManager.isBelarusAccountEstimation && !Localizer.isRussianLanguage()) {
            return arrayOf(checkNotNull(YoAdvertisingAccess.advertising?.myTargetAdvertising))
        }
        // Copies the cached array so that appending myTarget leaves ruProviders unchanged.
        val providers = mutableListOf(*ruProviders)
        providers.add(checkNotNull(YoAdvertisingAccess.advertising?.myTargetAdvertising))
        return providers.toTypedArray()
    }

    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        // Yandex ids come from mapYandexBlockId rather than networkToUnitMap. In testing builds
        // the test id's Yandex id wins when there is one, e.g. ADMOB_EXIT_NATIVE_ID becomes
        // ADMOB_TEST_NATIVE_ID and then "demo-native-content-yandex". Otherwise the production
        // mapping is used, and an id with no mapping, such as ADMOB_INTERSTITIAL_ID, throws.
        if (networkId == "yandex") {
            if (IS_TESTING) {
                // map admob unit id to test unit id
                val testUnitId = admobUnitIdToTestIdMap[admobBlockId] ?: throw IllegalStateException("Required value was null.")
                // map admob test id to yandex test id
                val yandexUnitId: String? = mapYandexBlockId(testUnitId)
                if (yandexUnitId != null) return yandexUnitId
            }
            // map admob id to yandex id
            return mapYandexBlockId(admobBlockId) ?: throw IllegalStateException("Required value was null.")
        }

        val unitsByBlockId: Map<String, String>? = networkToUnitMap[networkId]
        // Testing builds try the test id first. A network absent from networkToUnitMap gets the
        // test id itself. A known network gets its entry for the test id if one exists; otherwise
        // control falls through to the production lookup. Example: "huawei" with ADMOB_BANNER_ID
        // gives HUAWEI_TEST_BANNER_ID.
        if (IS_TESTING) {
            val testUnitId = admobUnitIdToTestIdMap[admobBlockId] ?: throw IllegalStateException("Required value was null.")
            if (unitsByBlockId == null) {
                return testUnitId
            }
            if (networkId == "yandex") {
                mapYandexBlockId(testUnitId)?.let {
                    return it
                }
            }
            unitsByBlockId[testUnitId]?.let {
                return it
            }
        }

        // Unknown networks keep the AdMob id. A known network without an entry throws, as
        // "myTarget" does for ADMOB_INTERSTITIAL_ID.
        if (unitsByBlockId == null) return admobBlockId
        return checkNotNull(unitsByBlockId[admobBlockId]) {
            "Unit not found, admobBannerId=$admobBlockId, networkId=$networkId"
        }
    }

    /**
     * Maps AdMob unit id to Yandex block id or to test Yandex block id.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        // Production ids come from remote config, so remoteConfig must be initialized. Test ids
        // map to fixed demo names, and any other id yields null.
        return when (admobBlockId) {
            ADMOB_BANNER_ID -> YoModel.remoteConfig.requireString("yandex_banner_id")
            ADMOB_BANNER_RADAR_ID -> YoModel.remoteConfig.requireString("yandex_banner_radar_id")
            ADMOB_EXIT_NATIVE_ID -> YoModel.remoteConfig.requireString("yandex_native_popup_id")
            ADMOB_TEST_BANNER_ID -> "demo-banner-yandex"
            ADMOB_TEST_NATIVE_ID -> "demo-native-content-yandex"
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID -> YoModel.remoteConfig.requireString("yandex_rewarded_video_id")
            ADMOB_TEST_REWARDED_ID -> "demo-rewarded-yandex"
            else -> null
        }
    }

    companion object {

        const val ADMOB_PUBLISHER_ID = "pub-0000000000000000"

        /**
         * banner
         */
        const val ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000001"
        const val MY_TARGET_BANNER_SLOT_ID = 0

        const val ADMOB_BANNER_RADAR_ID = ""
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 0

        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/9214589741"
        const val MY_TARGET_BANNER_SLOT_ID_1 = 0

        /**
         * interstitial
         */
        const val ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000003"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"

        /**
         * rewarded video
         */
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "ca-app-pub-0000000000000000/0000000004"
        const val MY_TARGET_REWARDED_SLOT_ID = 0
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101

        /**
 * app open
 * */
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"

        /**
         * native
         */
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "ca-app-pub-0000000000000000/0000000005"
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 0
        const val ADMOB_EXIT_NATIVE_ID = "ca-app-pub-0000000000000000/0000000002"
        const val MY_TARGET_NATIVE_SLOT_ID = 0
        const val MY_TARGET_NATIVE_SLOT_ID_1 = 0
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590

        const val MY_TARGET_BANNER_SLOT_ID_2 = 0
        const val MY_TARGET_NATIVE_SLOT_ID_2 = 0

        /**
         * HUAWEI platform ads
         */
        // Test
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"

        const val HUAWEI_BANNER_ID = "YOUR_HUAWEI_BANNER_ID"
        const val HUAWEI_INTERSTITIAL_ID = "YOUR_HUAWEI_INTERSTITIAL_ID"
        const val HUAWEI_EXIT_NATIVE_ID = "YOUR_HUAWEI_EXIT_NATIVE_ID"

        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID"

        @JvmField
        val IS_TESTING = MpLogger.rd

        /**
         * Keys are production AdMob ids. In testing builds resolveUnitId throws for any id missing
         * here, including a test id passed in directly.
         */
        val admobUnitIdToTestIdMap = mapOf(
            ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,
            ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
            ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID
        )

        /**
         * Map between admob unit id and ad network specific unit id.
         */
        private val networkToUnitMap = mapOf(
            "huawei" to mapOf(
                ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,
                ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID
            ),
            "myTarget" to mapOf(
                ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID_1.toString(),
                ADMOB_BANNER_RADAR_ID to MY_TARGET_RADAR_BANNER_SLOT_ID.toString(),
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID_1.toString(),
                ADMOB_NATIVE_LOCATION_SEARCH_ID to MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString(),
                ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString()
            )
        )

        /**
         * Referenced by the "myTarget" map above. Because it is const, it is inlined at compile
         * time, so declaring it later does not matter.
         */
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557

        const val ADMOB_TEST_FIXED_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_TEST_ADAPTIVE_BANNER_ID = "ca-app-pub-3940256099942544/9214589741"

    }
}
