package u2

/**
 * Stand-in for the ad network's banner view (ad services are not rebuilt): no ad SDK is in the
 * build, so there is no banner view to hand out.
 */
class BannerView
