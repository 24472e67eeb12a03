package u2

/** Stand-in for an ad network's banner view (ad services are not rebuilt): it shows nothing. */
open class BannerView
