package yo.lib.mp.model.billing

import app.billing.Purchase
import app.billing.SkuDetails
import app.store.CoreModel
import app.store.StoreType
import report.ErrorReporter
import rs.core.MpLogger
import rs.core.event.EventDispatcher2
import util.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions

class BillingModel {

    companion object {
        private val DUMMY_PURCHASE_IDS = arrayOf(
            "c40c5697-12f5-434a-9fbb-04d875a63e92",
            "304a6bf1-e9c8-48f3-ad96-40bdce694aa1",
            "d306f463-2786-4210-bd68-bae476a247f3",
            "11fa8ef3-6a19-4ea8-a3f2-a3e3372080ae",
            "90511dd3-2fb3-44c1-a600-35742b435d69",
            "6470f17d-91b7-48bd-ad7a-0cab97303a72",
            "6a868a71-b260-477f-a474-d248afce8878",
        )

        fun isDummyPurchase(id: String?): Boolean {
            return id in DUMMY_PURCHASE_IDS
        }

        private val LICENSE_KEY_REGEXP = "\\s*[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}\\s*".toRegex(
            RegexOption.IGNORE_CASE
        )

        const val UNLIMITED_LIFETIME = "unlimited_lifetime"

        const val UNLIMITED_MONTHLY = "unlimited_monthly"

        const val UNLIMITED_YEARLY = "unlimited_yearly"

        const val YEARLY_40_OFF = "yearly_40_off"

        // Separate SKU for testing.
        const val TEST_DAY_SUBSCRIPTION_ID = "test_day_2"

        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"

        const val PAR_DUMMY_RUSTORE_PURCHASE_ID = "c40c5697-12f5-434a-9fbb-04d875a63e92"
        const val PAR_DUMMY_RUSTORE_PURCHASE_2_ID = "304a6bf1-e9c8-48f3-ad96-40bdce694aa1"
        const val PAR_DUMMY_RUSTORE_PURCHASE_3_ID = "d306f463-2786-4210-bd68-bae476a247f3"

        /**
         * License key coupons that are no longer accepted.
         */
        private val COMPROMISED_COUPONS = arrayOf("000E-7981-83C4-22D1-457F", "0076-9513-373F-962A-564F")

        private fun isLicenseKeyCouponCompromised(coupon: String): Boolean {
            return coupon in COMPROMISED_COUPONS
        }

        fun isLicenseKeyCoupon(coupon: String?): Boolean {
            if (coupon == null) return false
            return LICENSE_KEY_REGEXP.matches(coupon) && !isLicenseKeyCouponCompromised(coupon)
        }
    }

    private var _isTemporaryUnlocked = false
    /**
     * Temporary unlimited access flag.
     */
    var isTemporaryUnlocked: Boolean
        get() = _isTemporaryUnlocked
        set(value) {
            if (_isTemporaryUnlocked == value) return
            _isTemporaryUnlocked = value
            if (value) {
                isSubscriptionChangePending = true
            }
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    /**
     * True while a subscription purchase is present.
     */
    var isUnlimitedSubscribed = false

    var isSubscriptionChangePending = false
        private set

    private fun invalidate() {
        isInvalid = true
    }

    var onSubscriptionChange = EventDispatcher2()
    private var _purchase: Purchase? = null
    private var storedSkuDetailsList: List<SkuDetails> = emptyList()

    val skuDetailsList: List<SkuDetails>
        get() = YoModel.billingController.service.skuDetailsList ?: storedSkuDetailsList

    fun getMonthlySku(): String {
        val override = YoModel.remoteConfig.getString("month_sku")
        return override ?: UNLIMITED_MONTHLY
    }

    fun getYearlySku(): String {
        val forcedCoupon = coupon == "yo2021"
        if (forcedCoupon) {
            return if (MpLogger.rd) YEARLY_40_OFF else HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
        }
        var value = YoModel.remoteConfig.getString("year_sku") ?: UNLIMITED_YEARLY

        if (CoreModel.store == StoreType.RUSTORE && MpLogger.rd) {
            value = TEST_DAY_SUBSCRIPTION_ID
        }

        if (CoreModel.store == StoreType.APPBAZAR && MpLogger.rd) {
            value = "test_day_16"
        }

        val discountPercent = YoModel.licenseManager.discountPercent
        if (discountPercent != 0) {
            return YoModel.licenseManager.yearDiscountId ?: YEARLY_40_OFF
        }
        return value
    }

    fun getLifetimeSku(): String {
        return if (MpLogger.rd) "test_inapp_39" else UNLIMITED_LIFETIME
    }

    /**
     * User's purchase.
     */
    var purchase: Purchase?
        get() = _purchase
        set(value) {
            if (_purchase == null && value == null || value != null && _purchase != null
                && _purchase?.productId == value.productId
                || isDummyPurchase(
                    value?.purchaseId
                )
            ) {
                return
            }
            _purchase = value
            invalidate()
            apply()
            updateUnlimitedSubscribed()
            isSubscriptionChangePending = true
            onSubscriptionChange.dispatch()
        }

    private var _licenseKeyCoupon: String? = null

    /**
     * License key coupon, null if there is none.
     */
    var licenseKeyCoupon: String?
        get() = _licenseKeyCoupon
        set(value) {
            if (_licenseKeyCoupon == value) return
            _licenseKeyCoupon = value
            if (value != null) {
                isSubscriptionChangePending = true
            }
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    var coupon: String? = null
    private var isInvalid = false

    @JvmField
    var werePurchasesUpdated = false

    /**
     * Indicates whether the user has tried using the introductory subscription.
     */
    var hasUserTriedIntroductorySubscription = false

    var selectedServiceId: String? = null

    private fun updateUnlimitedSubscribed() {
        val value = purchase != null
        if (isUnlimitedSubscribed == value) return
        isUnlimitedSubscribed = value
        YoModel.licenseManager.updateUnlimited()
    }

    fun isTemporaryUnlimitedUser(): Boolean {
        return _isTemporaryUnlocked && !isUnlimitedSubscribed && licenseKeyCoupon == null
    }

    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.save()
    }


    fun applyPendingSubscriptionChange() {
        check(isSubscriptionChangePending) { "isSubscriptionChangePending is false" }
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    fun readJson(o: JsonObject?) {
        isSubscriptionChangePending = JsonUtils.getBoolean(o, "changePending", false)
        _isTemporaryUnlocked = JsonUtils.getBoolean(o, "unlockedForPeople", false)
        val licenseKeyCoupon = JsonUtils.getString(o, "licenseKeyCoupon")
        if (isLicenseKeyCoupon(licenseKeyCoupon)) {
            _licenseKeyCoupon = licenseKeyCoupon
        }
        hasUserTriedIntroductorySubscription = JsonUtils.getBoolean(o, "hasUserTriedIntroductorySubscription", false)
        selectedServiceId = JsonUtils.getString(o, "selectedServiceId")
        if (selectedServiceId == "rustore_new") {
            selectedServiceId = "rustore"
        }
        val subscriptionJson = JsonUtils.getObject(o, "subscription")
        val serviceId = JsonUtils.getString(subscriptionJson, "serviceId")
        val purchaseIsJson = JsonUtils.getObject(subscriptionJson, "purchase") != null
        if (purchaseIsJson && CoreModel.store != StoreType.RUSTORE && CoreModel.store != StoreType.APPBAZAR && (serviceId == null || serviceId == "play" || serviceId == "huawei")) {
            if (JsonUtils.getString(subscriptionJson, "signature") == null) {
                ErrorReporter.report(IllegalStateException("Purchase signature is null"))
                return
            }
        }
        // load subscription
        _purchase = null
        if (purchaseIsJson) {
            val p = Purchase()
            p.parseSubscription(o)
            if (!isDummyPurchase(p.purchaseId)) {
                _purchase = p
            }
        }
        isUnlimitedSubscribed = this.purchase != null

        val array = JsonUtils.getArray(o, "products")
        val list = ArrayList<SkuDetails>()
        array?.forEach {
            val d = SkuDetails.factory.parse(it as JsonObject)
            if (d != null) {
                list.add(d)
            }
        }
        storedSkuDetailsList = list
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "changePending", isSubscriptionChangePending)
        JsonUtils.putBoolean(parent, "unlockedForPeople", _isTemporaryUnlocked)
        JsonUtils.putString(parent, "licenseKeyCoupon", _licenseKeyCoupon)
        JsonUtils.putBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        JsonUtils.putString(parent, "selectedServiceId", selectedServiceId)
        purchase?.writeTo(parent)
        val billingController = YoModel.billingController
        if (billingController.isServiceAttached) {
            billingController.service
        }
    }
}
