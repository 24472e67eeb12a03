package u2

/**
 * Stand-in for an ad network's banner size (ad services are not rebuilt): the width a banner is
 * asked to fit and whether it is the premium placeholder's. No network computes a height here.
 */
class AdSize private constructor(val width: Int, val isPremiumPlaceholder: Boolean) {
    companion object {
        fun premiumPlaceholder(width: Int) = AdSize(width, true)

        fun adaptiveBanner(width: Int) = AdSize(width, false)
    }
}
