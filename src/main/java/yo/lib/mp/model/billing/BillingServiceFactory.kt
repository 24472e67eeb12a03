package yo.lib.mp.model.billing

import app.billing.PurchaseApi

/**
 * Makes the billing service of a store by its id ("play", "rustore", "rustore_new", "huawei").
 */
abstract class BillingServiceFactory {
    abstract fun createBillingService(id: String): PurchaseApi
}
