/*
 * Tracks whether the user has unlimited access, the trial age, the discount or sale state and
 * guesses about whether the user is in Russia or Belarus, which steer the billing choices on the
 * Play Store. start() subscribes to billing subscription changes, edition changes and location
 * changes, each of which reruns updateUnlimited or updateUserOrigin. Those recompute the flags and
 * fire onChange or onUserOriginChange. billingModel must be assigned before start(), because
 * updateUnlimited throws when the edition is not UNLIMITED and billingModel is null. readJson and
 * writeJson persist the local discount and the trial start time.
 */
package yo.lib.mp.model

import app.location.LocationDelta
import app.location.LocationRepository
import app.store.CoreModel
import app.store.Edition
import app.store.StoreType as Store
import app.util.Clock
import i18n.Localizer
import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import rs.core.MpLogger
import rs.core.event.BooleanProperty
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher2 as Event
import util.json.JsonUtils
import yo.lib.mp.model.billing.BillingModel

class LicenseManager {
    @JvmField
    var billingModel: BillingModel? = null
    /**
     * Set only by updateUserOrigin, first from the locale country and then possibly replaced using
     * the home location.
     */
    var isBelarusAccountEstimation = false
    var isRussiaAccountEstimation = false
    var isUnlimited = false
    var trialStartGmt: Long = 0
    var wasUserOriginDetected = false
    @JvmField
    var onChange = Event()
    var onUserOriginChange = Event()
    val localDiscount = LocalDiscount()
    var playCurrency: BooleanProperty<String?> = BooleanProperty<String?>(null)

    /**
     * Returns -1 when no trial start is set, otherwise the whole days from trialStartGmt to now.
     */
    private fun findTrialAgeDays(): Long {
        if (TimeUtils.isUnset(trialStartGmt)) {
            return -1
        }
        return TimeUtils.deltaDays(TimeUtils.now(), trialStartGmt)
    }

    private fun isPlayCurrencyRub(): Boolean = playCurrency.value == PLAY_CURRENCY_RUB

    private fun onEditionChange(event: Edition) {
        updateUnlimited()
    }

    /**
     * Origin is recomputed only when the home or geo location changed, not on other location
     * edits.
     */
    private fun onLocationManagerChange(event: DeltaEvent) {
        val delta = event.delta as LocationDelta
        if (!delta.isHomeChanged && !delta.isGeoChanged) return

        updateUserOrigin()
    }

    fun afterOptionsLoaded() {
        updateUserOrigin()
    }

    /**
     * The answer depends on the current local time at the home location, checked with isValidDate
     * against 4.
     */
    fun allNativeLandscapesAllowed(): Boolean {
        val model = YoModel
        val lm = model.locationManager
        val info = LocationRepository.requireById(lm.getHomeId())
        val hour = TimeUtils.nowLocal(info.getTimeZone())
        val result = info.isValidDate(hour, 4)
        return result
    }

    fun change() {
        onChange.fire()
    }

    fun discardTrial() {
        trialStartGmt = -1
    }

    /**
     * An active local discount takes precedence over the remote config percent.
     */
    val discountPercent: Int
    get() {
        val model = YoModel
        val localDiscount = model.licenseManager.localDiscount
        if (localDiscount.isActive) return localDiscount.valuePercent
        return model.remoteConfig.discountPercent
    }

    /**
     * Null outside sale mode; otherwise the ID combines the current year and month, so it changes
     * each month.
     */
    val discountSaleFeatureId: String?
    get() {
        if (!isSaleMode) return null
        val now = TimeUtils.now()
        return "discountSale_" + TimeUtils.getYear(now) + "/" + TimeUtils.getMonth(now)
    }

    val limitedDaysCount: Int
    get() {
        return -1
    }

    /**
     * All of these must hold: a Play Store build (or the rd logger flag on a non-RuStore build),
     * some Russia, Belarus or RUB signal, a non-China locale and API 24 or higher.
     */
    val toCheckRustorePurchasesInPlay: Boolean
    get() {
        return (CoreModel.store == Store.PLAY_STORE || MpLogger.rd && CoreModel.store != Store.RUSTORE) && (isPlayBillingBlockedEstimation || Localizer.isRussianLocale() || Localizer.isBelarus() || isPlayCurrencyRub()) && !Localizer.isChina() && CoreModel.instance.isApi24OrHigher()
    }

    val toOfferRustoreBillingInPlay: Boolean
    get() {
        return (CoreModel.store == Store.PLAY_STORE) && toCheckRustorePurchasesInPlay
    }

    val yearDiscountId: String?
    get() {
        if (localDiscount.isActive) return localDiscount.yearDiscountId
        return YoModel.remoteConfig.getString("sale_year_sku")
    }

    val isFree: Boolean
    get() {
        return !isUnlimited
    }

    val isNoAdsPurchased: Boolean
    get() {
        return isUnlimited
    }

    /**
     * Only ever true on the Play Store; elsewhere the account estimates are ignored.
     */
    val isPlayBillingBlockedEstimation: Boolean
    get() {
        return CoreModel.store === Store.PLAY_STORE && (this.isRussiaAccountEstimation || this.isBelarusAccountEstimation || isPlayCurrencyRub())
    }

    val isSaleMode: Boolean
    get() {
        // Sale mode is suppressed while the temporary Russian unlock applies or once the user has
        // tried an introductory subscription.
        return this.discountPercent > 0 && YoModel.billingController.isDiscountStillGranted() && !YoModel.billingModel.hasUserTriedIntroductorySubscription && !this.isTemporaryUnlimitedRu && CoreModel.isPaymentAllowed()
    }

    val isSubscriptionPowered: Boolean
    get() {
        val coreModel = CoreModel.instance
        return coreModel.getEdition() == Edition.FREE && (CoreModel.store == Store.PLAY_STORE || CoreModel.store == Store.BETA || CoreModel.store == Store.FIREBASE || CoreModel.store == Store.HUAWEI || coreModel.isRuStore() ||  CoreModel.store == Store.APPBAZAR)
    }

    val isTemporaryUnlimitedRu: Boolean
    get() {
        return isPlayBillingBlockedEstimation && YoModel.remoteConfig.canUnlockForRu
    }

    val isTemporaryUnlimitedUnableToPayRu: Boolean
    get() {
        return isTemporaryUnlimitedRu && !CoreModel.instance.isApi24OrHigher()
    }

    /**
     * Day 0 through TRIAL_DAYS counts as trial: with an age of 7, daysLeft is 0 and the trial
     * holds; with an age of 8 it is -1 and ends. An unset start (age -1) is never a trial.
     */
    val isTrial: Boolean
    get() {
        val age = findTrialAgeDays()
        if (age < 0) return false
        val daysLeft = LicenseManager.TRIAL_DAYS - age
        return daysLeft >= 0
    }

    fun readJson(json: JsonElement?) {
        localDiscount.readJson(json)
        trialStartGmt = TimeUtils.parseTime(JsonUtils.getString(json, "trialStartGmt"))
    }

    fun resetTrialStart() {
        trialStartGmt = TimeUtils.now()
        onChange.fire()
    }

    fun start() {
        billingModel?.onSubscriptionChange?.addListener({ updateUnlimited() })
        updateUnlimited()
        val coreModel = CoreModel.instance
        coreModel.getDispatcher().add(::onEditionChange)
        coreModel.analytics.changeSignal.add(::onLocationManagerChange)
    }

    /**
     * The UNLIMITED edition wins outright; otherwise any of a subscription, a temporary unlock or
     * a license key coupon grants unlimited. Listeners hear onChange only when the value actually
     * flips.
     */
    fun updateUnlimited() {
        var value = CoreModel.instance.getEdition() == Edition.UNLIMITED
        if (!value) {
            val bm = billingModel
            if (bm == null) throw IllegalStateException("Required value was null.")
            value = bm.isUnlimitedSubscribed ||
                bm.isTemporaryUnlocked
                || bm.licenseKeyCoupon != null
        }
        if (isUnlimited == value) return
        isUnlimited = value
        this.onChange.fire()
    }

    fun updateUserOrigin() {
        val account = Localizer.countryOf(Localizer.currentLocale())
        isRussiaAccountEstimation = account == "ru"
        isBelarusAccountEstimation = account == "be"
        wasUserOriginDetected = true
        val model = YoModel

        // Without geo and without a fixed home there is no home location to consult, so the
        // locale-based guesses stand.
        if (!model.locationManager.isGeoActive() && !model.locationManager.hasFixedHome()) {
            onUserOriginChange.fire()
            return
        }
        val info = LocationRepository.requireById(model.locationManager.getHomeId())
        // The home location overrides the locale; the locale code counts only if the home country
        // is known.
        isRussiaAccountEstimation = info.isFirstLocation() || account == "ru" && !info.isCountryUnknown
        isBelarusAccountEstimation = info.isDemoLocation() || account == "be" && !info.isCountryUnknown
        onUserOriginChange.fire()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        Clock.threadController().checkThread()
        localDiscount.writeJson(map)
        JsonUtils.put(map, "trialStartGmt", TimeUtils.formatTimestamp(trialStartGmt))
    }

    companion object {
        private const val PLAY_CURRENCY_RUB = "RUB"
        const val REWARDED_VIDEO_ACTION_BUTTON_TRIAL_HOUR_COUNT = 12
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
        const val TRIAL_DAYS = 7
        /**
         * 12 hours in milliseconds: 12 × 3600 × 1000 = 43,200,000.
         */
        const val ACTION_BUTTON_UNLOCK_TIMEOUT_MS = 12 * 3600 * 1000L
    }
}
