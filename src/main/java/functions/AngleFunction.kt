package functions

import app.billing.Purchase
import rs.core.RsError

/**
 * The callback of a purchases request: the purchases found, or the error the request ended with.
 */
fun interface AngleFunction {
    fun invoke(purchases: List<Purchase>?, error: RsError?)
}
