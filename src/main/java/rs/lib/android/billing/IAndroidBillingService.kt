package rs.lib.android.billing

import android.app.Activity
import app.billing.PurchaseApi
import rs.core.RsError

/**
 * A store's billing service on Android: a purchase API that can also start the store's purchase
 * screen for a product (INAPP or SUBS), calling back with the error, or null when it went through.
 */
interface IAndroidBillingService : PurchaseApi {
    fun launchPurchaseFlow(
        activity: Activity,
        requestCode: Int,
        productId: String,
        offerToken: String?,
        productType: String,
        callback: (RsError?) -> Unit,
    )
}
