package app.billing

/**
 * Holds only the product type string constants.
 */
abstract class ProductType {
    companion object {
        /**
         * Product type for one-time in-app purchases.
         */
        const val INAPP = "inapp"

        /**
         * Product type for subscriptions.
         */
        const val SUBS = "subs"
    }
}
