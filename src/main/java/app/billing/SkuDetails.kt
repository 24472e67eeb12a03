/*
 * Price details for one store product, built only through parse from a JSON object. parse fills a
 * fresh instance field by field; it reports a message and returns null at the first required value
 * that is missing. The introductory price fields are optional.
 */
package app.billing

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import report.ErrorReporter

class SkuDetails {
    var sku: String
    var price: String
    var priceAmountMicros: Long
    var introductoryPrice: String?
    var introductoryPriceAmountMicros: Long
    var priceCurrencyCode: String

    /**
     * Empty strings and zeros are placeholders until parse overwrites them.
     */
    init {
        sku = ""
        price = ""
        priceAmountMicros = 0
        introductoryPrice = null
        introductoryPriceAmountMicros = 0
        priceCurrencyCode = ""
    }

    companion object {
        fun parse(json: JsonObject): SkuDetails? {
            val result = SkuDetails()

            // Checks run in the order sku, price, priceAmountMicros, priceCurrencyCode, and only
            // the first missing one is reported because parse returns at once.
            val sku = JsonUtils.getString(json, "sku")
            if (sku == null) {
                ErrorReporter.reportMessage("sku missing")
                return null
            }
            result.sku = sku
            val price = JsonUtils.getString(json, "price")
            if (price == null) {
                ErrorReporter.reportMessage("price missing")
                return null
            }
            result.price = price
            result.priceAmountMicros = JsonUtils.getLong(json, "priceAmountMicros", 0.toLong())
            // Zero is the default and also the missing marker, so a product whose amount really is
            // 0 is rejected the same as one without the key.
            if (result.priceAmountMicros == 0.toLong()) {
                ErrorReporter.reportMessage("priceAmountMicros missing")
                return null
            }
            val priceCurrencyCode = JsonUtils.getString(json, "priceCurrencyCode")
            if (priceCurrencyCode == null) {
                ErrorReporter.reportMessage("priceCurrencyCode missing")
                return null
            }
            result.priceCurrencyCode = priceCurrencyCode
            // Optional values become null and 0 when absent, with no report.
            result.introductoryPrice = JsonUtils.getString(json, "introductoryPrice")
            result.introductoryPriceAmountMicros =
                    JsonUtils.getLong(json, "introductoryPriceAmountMicros", 0.toLong())
            return result
        }
    }
}
