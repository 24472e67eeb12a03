/*
 * A stateful item wrapping a banner ad id, which also serves as its description.
 */
package app.time

class BannerAdItem(private val bannerAdId: String) : StatefulItem() {
    override fun describe(): String = bannerAdId

    fun getBannerId():String {
        return bannerAdId
    }
}
