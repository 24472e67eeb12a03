package ads

/**
 * Stand-in: starts the ad networks' SDKs before an ad is loaded. Ad SDKs are not part of this
 * build, so there is nothing to start and every ad load reports no fill.
 */
object AdsInitializer {
    fun prepare() {
    }
}
