/*
 * Holds one purchase record read from the "subscription" object of a server product JSON, and
 * writes it back in the same layout. parseSubscription reads "signature" and "serviceId", fills
 * the purchase fields from the nested "purchase" element, and keeps that element's raw text.
 * writeTo re-emits the raw text when it exists and otherwise builds a small purchase map from the
 * fields. equals compares the parsed purchase fields, while hashCode uses only the raw text.
 */
package app.billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class Purchase {
    /**
     * orderId and sku are set only by parsePurchase, so reading either before a "purchase" element
     * has been parsed throws UninitializedPropertyAccessException.
     */
    lateinit var orderId: String
    lateinit var sku: String

    private var packageName: String? = null

    /**
     * -1 means no state was read; parsePurchase also falls back to -1 when the key is absent.
     */
    private var purchaseState = -1

    private var token: String? = null

    var purchaseId: String? = null
        private set

    var serviceId: String? = null
        private set

    private var autoRenewing = true
    private var rawJson: String? = null
    private var signature: String? = null

    private fun parsePurchase(purchaseVar: JsonElement) {
        // checkNotNull makes a purchase without "orderId" or "productId" fail with
        // IllegalStateException, so the fields after it are not set.
        orderId = checkNotNull(JsonUtils.getString(purchaseVar, "orderId"))
        sku = checkNotNull(JsonUtils.getString(purchaseVar, "productId"))
        packageName = JsonUtils.getString(purchaseVar, "packageName")
        purchaseState = JsonUtils.getInt(purchaseVar, "purchaseState", -1)
        token = JsonUtils.getString(purchaseVar, "token")
        // The "token" key is preferred, and "purchaseToken" is used only when it is absent.
        if (token == null) {
            token = JsonUtils.getString(purchaseVar, "purchaseToken")
        }
        purchaseId = JsonUtils.getString(purchaseVar, "purchaseId")
        // An absent key gives false here, although the field starts as true.
        autoRenewing = JsonUtils.getBoolean(purchaseVar, "autoRenewing", false)
    }

    fun parseSubscription(serverProductJson: JsonObject?) {
        val subscriptionJson = JsonUtils.getElement(serverProductJson, "subscription")
        signature = JsonUtils.getString(subscriptionJson, "signature")
        serviceId = JsonUtils.getString(subscriptionJson, "serviceId")
        val purchaseVar = JsonUtils.getElement(subscriptionJson, "purchase")
        if (purchaseVar != null) {
            parsePurchase(purchaseVar)
        }
        // Keeping the raw text lets writeTo output the purchase as it was received, including keys
        // this class does not model.
        rawJson = JsonUtils.stringify(purchaseVar)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Purchase) {
            return false
        }
        // Only these parsed fields count, so signature, serviceId and packageName do not affect
        // equality.
        return (sku == other.sku
                && orderId == other.orderId
                && autoRenewing == other.autoRenewing
                && purchaseState == other.purchaseState
                && token == other.token
                && purchaseId == other.purchaseId)
    }

    override fun hashCode(): Int {
        return rawJson?.hashCode() ?: 0
    }

    fun writeTo(parent: MutableMap<String, JsonElement>) {
        val subscriptionJson = JsonUtils.getOrCreateMap(parent, "subscription")
        JsonUtils.putString(subscriptionJson, "signature", signature)
        JsonUtils.putString(subscriptionJson, "serviceId", serviceId)
        // The local copy lets the compiler smart-cast the mutable property to non-null.
        val rawJson1 = rawJson
        if (rawJson1 != null) {
            subscriptionJson["purchase"] = JsonUtils.parse(rawJson1)
        } else {
            // The fallback writes only these four keys, so parsing this output again gives no
            // token and autoRenewing false.
            val purchaseVar = JsonUtils.getOrCreateMap(subscriptionJson, "purchase")
            JsonUtils.putString(purchaseVar, "orderId", orderId)
            JsonUtils.putString(purchaseVar, "productId", sku)
            JsonUtils.putString(purchaseVar, "purchaseId", purchaseId)
            JsonUtils.putInt(purchaseVar, "purchaseState", purchaseState)
        }
    }

    override fun toString(): String {
        var result = "Purchase. sku=" + sku + ", purchaseState=" + purchaseState
        if (rawJson != null) {
            result += ", json: " + rawJson
        }
        return result
    }
}
