/*
 * Loads a native splash ad by trying ad providers from a lazily built queue in turn, starting from
 * the last provider that succeeded, as stored in AppPreferences. load() runs one
 * NativeSplashAdLoadTask at a time. Its finish handler either retries with the next provider or
 * dispatches a single AdLoadResult on onLoadFinish. isLoading tracks whether that task exists, and
 * after dispose() every load() call returns at once.
 */
package yo.lib.mp.model.ad

import ads.AdLoadResult
import ads.NativeAd
import ads.StateListener
import base.RadarRequestApi
import report.ErrorReporter
import rs.core.event.EventDispatcher
import rs.lib.mp.ad.AdLoadError
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

class NativeSplashAdOwner(val context: RadarRequestApi, val id: String) {
    var isDisposing: Boolean = false
    var ad: NativeAd? = null
    var adProvider: StateListener? = null
    var wasShown: Boolean = false
    val isLoading: Boolean get() = loadTask != null
    fun isLoaded(): Boolean = false
    var startAdProviderIndex: Int = 0
    var currentAdProviderIndex: Int = 0

    /**
     * Both indices keep 0 when the stored id is not in the queue. Scanning from the end means the
     * last matching index wins if an id repeats.
     */
    private val adProviderQueue: Array<StateListener> by lazy {
        val result = YoModel.ad.composeAdProviderQueue()
        val nativeProviders = result.joinToString(",") { it.id }
        if (AppPreferences.getLastNativeProviders() != nativeProviders) {
            // the provider set changed, reset the last good native provider
            AppPreferences.setLastNativeProviders(nativeProviders)
            AppPreferences.setLastGoodNativeProviderId(null)
        }
        // start with the last good native provider if it is still in the queue
        val lastGoodNativeProviderId = AppPreferences.getLastGoodNativeProviderId()
        for (i in result.size - 1 downTo 0) {
            if (result[i].id == lastGoodNativeProviderId) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
                break
            }
        }
        result
    }

    val currentAdProvider: StateListener? get() = adProviderQueue[currentAdProviderIndex]
    @JvmField
    var onLoadFinish: EventDispatcher<AdLoadResult> = EventDispatcher<AdLoadResult>()
    private var loadTask: NativeSplashAdLoadTask? = null

    fun dispose() {
        isDisposing = true
    }

    fun load() {
        if (isDisposing) return
        if (!YoModel.ad.canRequestAds) {
            ErrorReporter.report(IllegalStateException("canRequestAds is false"))
            return
        }

        check(null == loadTask) { "loadTask is not null" }
        val task = NativeSplashAdLoadTask(this)
        task.onFinishSignal.add {
            // Cleared first so that the retry below passes the null check in load() and isLoading
            // reads false.
            loadTask = null
            val loadError = task.error as? AdLoadError
            val result = AdLoadResult()
            if (null != loadError) {
                // An error that is not an AdLoadError skips rotation and is dispatched at once.
                result.code = loadError.code
                // failed, load next provider
                currentAdProviderIndex += 1
                // handle looping of the queue
                if (currentAdProviderIndex > adProviderQueue.size - 1) {
                    currentAdProviderIndex = 0
                }
                // stop once the queue wrapped around to the start provider
                if (currentAdProviderIndex != startAdProviderIndex) {
                    // When ads can no longer be requested, the retry is skipped and this error is
                    // dispatched. For example, with three providers and start index 1, failures
                    // move the index 1→2→0→1, so each provider is tried once and the third failure
                    // is the one dispatched.
                    if (YoModel.ad.canRequestAds) {
                        load()
                        // The retry returns without dispatching,
                        // so listeners hear only the final outcome.
                        return@add
                    }
                }
            }
            if (task.isSuccess()) {
                // The ad goes to the provider at the current index, which is the one whose load
                // just succeeded.
                ad?.let { currentAdProvider!!.onAdLoaded(it) }
            }
            onLoadFinish.dispatch(result)
        }
        loadTask = task
        task.start()
    }

    fun onAdClosed() {
        // Starts a fresh load after the shown ad closes, unless a load is already running.
        if (YoModel.ad.canRequestAds && !this.isLoading) {
            load()
        }
    }

    fun onAdClicked() {

    }

}
