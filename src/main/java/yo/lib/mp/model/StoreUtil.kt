package yo.lib.mp.model

/**
 * Web addresses of the app's store pages.
 */
object StoreUtil {
    /** The app's store page, as the store launcher opens it. */
    @JvmStatic
    fun getProductPageUrl(): String = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
}
