package ads

/**
 * A loaded native ad; [destroy] frees it when nothing will show it.
 */
interface NativeAd {
    fun destroy()
}
