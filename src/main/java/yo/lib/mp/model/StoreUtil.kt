package yo.lib.mp.model

/**
 * Web addresses of the app's store pages.
 */
object StoreUtil {
    /** The app's store page, as the store launcher opens it. */
    @JvmStatic
    fun getProductPageUrl(): String = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"

    /** The full (unlimited) version's store page: the store launcher's own fallback page, the only one the code names. */
    @JvmStatic
    fun getUnlimitedStorePageUrl(): String = getProductPageUrl()

    /** The download link of the free app, as the share texts give it ("Download YoWindow Weather" + link): its store page. */
    @JvmStatic
    fun getShortDownloadFreeUrl(): String = getProductPageUrl()
}
