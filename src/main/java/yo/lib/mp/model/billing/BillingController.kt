/*
 * Chooses a purchase service for the current store, attaches it, registers product ids with it and
 * turns its purchases into the model's current purchase. Services are created lazily through
 * YoModel.billingServiceFactory and cached by id in serviceMap. When
 * licenseManager.toCheckRustorePurchasesInPlay is set, the "play", "rustore" and "rustore_new"
 * services are queried together and their purchases are merged. start must run first, because
 * getService throws until a service is attached. start also subscribes to currency and user-origin
 * changes, and these may switch the attached service.
 */
package yo.lib.mp.model.billing

import app.billing.Purchase
import app.billing.PurchaseApi
import report.ErrorReporter
import rs.core.MpLogger
import rs.core.event.EventDispatcher
import rs.core.info
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import app.store.CoreModel
import app.store.StoreType
import support.BillingSupport
import yo.lib.mp.model.YoModel

/**
 * Controller of billing services
 */
class BillingController {
    /**
     * Null until attach runs.
     */
    private var _service: PurchaseApi? = null

    /**
     * onStart fires only on an actual change, in either direction.
     */
    var isStarted: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onStart.dispatch(null)
        }

    val onStart = EventDispatcher<Any?>()

    /**
     * Each id creates its service at most once; attach and detach never remove entries.
     */
    private var serviceMap: MutableMap<String, PurchaseApi?> = mutableMapOf()

    fun isDiscountStillGranted(): Boolean {
        return getService().isDiscountStillGranted()
    }

    val model: BillingModel
        get() = YoModel.billingModel

    /**
     * A saved selection wins over the store-based preference. In cross-check mode purchases come
     * from "play", on RuStore from "rustore_new", and otherwise the attached service is asked once
     * it reports readiness. A ready service on the Play Store also triggers a "play" request with
     * product ids. A service that is not ready still gets requestPurchases and a started SKU
     * details task.
     */
    fun start() {
        val id = model.selectedServiceId ?: findPreferredServiceId()
        attach(id)
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            requestService("play").requestPurchases(false)
        } else if (CoreModel.isRuStore()) {
            requestService("rustore_new").requestPurchases(false)
        } else {
            val api = getService()
            api.whenReady { ready ->
                if (ready) {
                    if (CoreModel.store == StoreType.PLAY_STORE) {
                        val play = requestService("play")
                        play.requestPurchases(false)
                        play.addProductIds(collectProductIds())
                    }
                } else {
                    requestPurchases(false)
                    requestSkuDetailsTask(false) { task -> task.start() }
                }
            }
        }
        YoModel.licenseManager.playCurrency.add(::onPlayCurrencyRubChange)
        YoModel.licenseManager.onUserOriginChange.add(::onUserOriginChange)
    }

    private fun requestService(id: String): PurchaseApi {
        val existing = serviceMap[id]
        if (existing != null) {
            return existing
        }
        // checkNotNull throws IllegalStateException when no factory is set.
        val service = checkNotNull(YoModel.billingServiceFactory).createBillingService(id)
        serviceMap[id] = service
        return service
    }

    /**
     * On Play Store and beta builds, "rustore" is chosen only when Play billing is estimated as
     * blocked and the device runs API 24 or higher, so a blocked beta build on API 23 still gets
     * "play". Any unmatched store also gets "play".
     */
    private fun findPreferredServiceId(): String {
        if (CoreModel.store == StoreType.PLAY_STORE || CoreModel.store == StoreType.BETA) {
            val fallback =
                YoModel.licenseManager.isPlayBillingBlockedEstimation && CoreModel.isApi24OrHigher()
            val id = if (fallback) "rustore" else "play"
            return id
        } else if (CoreModel.isRuStore()) {
            return "rustore"
        } else if (CoreModel.store == StoreType.HUAWEI) {
            return "huawei"
        }
        return "play"
    }

    fun openSubscriptionPage(subscription: Purchase) {
        val service = getService()
        service.openSubscriptionPage(subscription.sku)
    }

    /**
     * Does nothing when billing support is off. Outside cross-check mode, the attached service is
     * asked once it is ready, and errors are only logged. In cross-check mode Play is asked first,
     * and both RuStore services are asked only when forced or when Play is not ready.
     */
    fun requestPurchases(force: Boolean) {
        if (!BillingSupport.isEnabled()) return
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            getService().whenReady { _ ->
                getService().requestPurchases(force) { _, e ->
                    if (e != null) {
                        severe("Purchases load error: " + e.details)
                    }
                }
            }
            return
        }
        check(CoreModel.store == StoreType.PLAY_STORE || MpLogger.rd && CoreModel.store != StoreType.RUSTORE)
        val play = requestService("play")
        val rustore = requestService("rustore")
        val rustoreNew = requestService("rustore_new")
        play.requestPurchases(force)
        play.whenReady { ok ->
            if (force || !ok) {
                rustore.requestPurchases(force)
                rustoreNew.requestPurchases(force)
            }
        }
    }

    fun getService(): PurchaseApi {
        return checkNotNull(_service)
    }

    fun isServiceAttached(): Boolean {
        return _service != null
    }

    /**
     * The new service is fetched before detach, so getService inside detach still returns the old
     * one. Detach resets the purchase state before the new service gets its product ids and update
     * listener.
     */
    fun attach(serviceId: String) {
        val service = requestService(serviceId)
        if (isServiceAttached()) {
            detach()
        }
        _service = service
        val productIds = collectProductIds()
        service.addProductIds(productIds)
        service.onPurchasesUpdated = onPurchasesUpdated
    }

    /**
     * In cross-check mode the callback receives a CompositeTask holding Play's SKU task, plus
     * RuStore's when forced or when RuStore is not ready, and it is invoked only after RuStore
     * reports readiness. This method never starts the task itself.
     */
    fun requestSkuDetailsTask(force: Boolean, callback: (Task2) -> Unit) {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            callback(getService().requestSkuDetails(force))
            return
        }
        val tasks = CompositeTask()
        val play = requestService("play")
        val rustore = requestService("rustore")
        play.addProductIds(collectProductIds())
        tasks.add(play.requestSkuDetails(force))
        rustore.whenReady { ok ->
            if (force || !ok) {
                rustore.addProductIds(collectProductIds())
                tasks.add(rustore.requestSkuDetails(force))
            }
            callback(tasks)
        }
    }

    /**
     * A null month id becomes "unlimited_monthly", and a null year id becomes "unlimited_yearly"
     * and is reported as an error; an empty id leaves that plan out.
     */
    private fun collectProductIds(): ArrayList<String> {
        val productIds = ArrayList<String>()

        // monthly
        var monthSku = YoModel.remoteConfig.getString("month_sku")
        if (monthSku == null) monthSku = "unlimited_monthly"
        if (monthSku != "") {
            productIds.add(monthSku)
        }

        // yearly
        var yearSku = YoModel.remoteConfig.getString("year_sku")
        // In rd builds on RuStore and AppBazar, the yearly id is replaced by a test id that
        // findPurchase also accepts.
        if (CoreModel.store == StoreType.RUSTORE && MpLogger.rd) {
            yearSku = "test_day_2"
        }
        if (CoreModel.store == StoreType.APPBAZAR && MpLogger.rd) {
            yearSku = "test_day_16"
        }
        if (yearSku == null) {
            ErrorReporter.logException(IllegalStateException("yearSku is null"))
            yearSku = "unlimited_yearly"
        }
        if (yearSku != "") {
            productIds.add(yearSku)
        }

        // lifetime
        if (CoreModel.store == StoreType.RUSTORE || getService().isLifetimeSupported) {
            productIds.add(model.getLifetimeSku())
        }

        // yearly sale
        var yearlySale = YoModel.remoteConfig.getString("sale_year_sku") ?: "yearly_40_off"
        if (yearlySale != "") {
            productIds.add(yearlySale)
        }
        if (CoreModel.store == StoreType.HUAWEI) {
            productIds.add("one_year_40_off")
        }

        return productIds
    }

    /**
     * Keeps the last matching purchase in list order, so a later entry wins over an earlier one;
     * the lifetime id counts only on Play Store and RuStore, and null is returned when nothing
     * matches.
     */
    private fun findPurchase(purchaseList: List<Purchase>): Purchase? {
        val iterator = purchaseList.iterator()
        var result: Purchase? = null
        while (iterator.hasNext()) {
            val purchase: Purchase = iterator.next()
            val sku = purchase.sku
            if (sku.contains("monthly")
                || sku.contains("yearly")
                || sku == "unlimited_lifetime" && (CoreModel.store == StoreType.PLAY_STORE ||
                        CoreModel.store == StoreType.RUSTORE)
                || sku == "test_inapp_39"
                || sku == "test_day_2"
                || sku == "test_day_16"
            ) {
                result = purchase
            }
        }
        return result
    }

    /**
     * Resets the stored purchase and the related flags, then calls model.apply().
     */
    private fun detach() {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            getService().onPurchasesUpdated = null
        }
        model.purchase = null
        model.hasUserTriedIntroductorySubscription = false
        model.werePurchasesUpdated = false
        model.apply()
    }

    /**
     * In cross-check mode the three lists are concatenated with Play first, so a matching RuStore
     * purchase overrides a matching Play one.
     */
    private val onPurchasesUpdated: () -> Unit = {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            model.purchase = findPurchase(getService().purchases)
        } else {
            check(CoreModel.store == StoreType.PLAY_STORE || MpLogger.rd)
            val play = requestService("play")
            val rustore = requestService("rustore")
            val rustoreNew = requestService("rustore_new")
            model.purchase = findPurchase(play.purchases + rustore.purchases + rustoreNew.purchases)
        }
    }

    private fun onPlayCurrencyRubChange(value: String?) {
        info("onPlayCurrencyRubChange(), value=$value, preferred serviceId=${findPreferredServiceId()}")
        updateService()
    }

    private fun onUserOriginChange(value: Any?) {
        updateService()
    }

    /**
     * Switches only when the user has made no selection and the preferred id differs from the
     * attached one. For example, a Play Store build on API 24 whose blocked-billing estimate turns
     * true moves from "play" to "rustore".
     */
    private fun updateService() {
        val id = model.selectedServiceId
        if (id == null) {
            val preferredId = findPreferredServiceId()
            if (preferredId != getService().serviceId) {
                attach(preferredId)
            }
        }
    }
}
