package u2

/**
 * Stand-in for the ad network's banner size (ad services are not rebuilt): the window width a
 * banner is asked to fit, either as the network's adaptive banner or as the app's premium
 * placeholder shown in its place.
 */
class AdSize private constructor(val width: Int, val isPremiumPlaceholder: Boolean) {
    companion object {
        @JvmStatic
        fun premiumPlaceholder(width: Int) = AdSize(width, true)

        @JvmStatic
        fun adaptiveBanner(width: Int) = AdSize(width, false)
    }
}
