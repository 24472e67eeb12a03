/*
 * Holds one palette entry, where stripe -1 means no stripe.
 */
package cat

class ColorPair(
    val bodyColor: Int,
    val stripeColor: Int = -1
)
