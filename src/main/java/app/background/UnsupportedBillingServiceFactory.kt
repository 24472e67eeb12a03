/*
 * Billing factory whose createBillingService throws IllegalStateException for every id, so no
 * purchase service can be obtained from it.
 */
package app.background

import app.billing.PurchaseApi
import yo.lib.mp.model.billing.BillingServiceFactory

class UnsupportedBillingServiceFactory : BillingServiceFactory() {
    override fun createBillingService(id: String): PurchaseApi {
        throw IllegalStateException("Unexpected");
    }
}
