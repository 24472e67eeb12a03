/*
 * Drives one banner slot through a queue of ad providers, and leaves the platform work to subclass
 * hooks: creating, loading, deleting and sizing the banner, and showing the stub. start subscribes
 * to consent and screen on/off signals, picks the provider that loaded last time, then runs
 * updateBanner, updateStub and updatePause. dispose removes those subscriptions. updatePause folds
 * window paused, window stopped and screen state into isPaused, and only on a change calls pause
 * or resume, which remove or add the license, remote config and location listeners. Subclasses
 * report results through adLoaded and adFailedToLoad, which either move to the next provider or
 * hand retries to a backoff repeater.
 */
package yo.lib.mp.model.ad

import app.util.AdsState
import app.util.Clock
import base.RadarRequestApi
import app.util.Repeater
import app.store.CoreModel
import i18n.Localizer
import report.ErrorReporter
import platform.ScreenStateHolder as AvenueWalkScript
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher2
import rs.core.p
import u2.AdSize
import u2.BannerView
import advertising.ConsentController
import ads.StateListener
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import rs.core.event.SignalListener

/**
 * Shows banner ads, switching to the next ad provider when loading fails.
 */
abstract class BannerController (
        private val mpContext: RadarRequestApi
) {

    /**
     * Set first in dispose, so adLoaded or adFailedToLoad callbacks that arrive late return
     * without touching any state.
     */
    protected var isDisposing = false

    /**
     * Extra visibility flag, the banner is visible only while it is set
     */
    var isVisibleExtra = true
        set(value) {
            // Equal assignments return early, so updateBanner runs only on a real change, and only
            // while the controller is running.
            if (field == value) return
            field = value

            if (isRunning) {
                updateBanner()
            }
        }

    val onAdClicked = EventDispatcher2()

    var canOpenWindow = true

    var bannerContainerHeight = 0
        /**
         * Subclasses set the measured height, and doUpdateBannerContainerHeight is called only
         * when the value actually differs.
         */
        protected set(value) {
            if (field == value) return
            field = value

            doUpdateBannerContainerHeight(value)
        }

    /**
     * Returning AdSize to fit to
     */
    protected var bannerSize: AdSize? = null

    /**
     * Window is paused flag
     */
    var isWindowPaused = false
        set(value) {
            // Unlike isWindowStopped, a change here re-evaluates pause even before start;
            // updatePause itself acts only when the combined paused state flips.
            if (field == value) return
            field = value

            updatePause()
        }

    /**
     * Window is stopped flag
     */
    var isWindowStopped = true
        set(value) {
            // Starts true, so the controller stays paused until the window reports it is no longer
            // stopped; changes before start are stored but not acted on.
            if (field == value) return
            field = value

            if (isRunning) {
                updatePause()
            }
        }

    /**
     * Order of ad providers to load, first in the list is tried first
     *
     */
    private var adProviderQueue: Array<StateListener> = arrayOf()


    /**
     * Refreshed on every updateBanner from the remote config key "hide_landscape_banner" or
     * MpLogger.rd, and read by isVisible.
     */
    private var isPortraitOnly = false


    /**
     * Index of an Ad provider in [adProviderQueue] we used to start loading process
     * When loading cycles back to it, further attempts are left to the load repeater
     */
    var startAdProviderIndex: Int = 0

    /**
     * A tick loads only when running, not paused and with no load in flight; ticks during a pause
     * or an active request are dropped, not queued.
     */
    private val loadRepeater: Repeater = Repeater {
        if (isRunning && !isPaused && !isLoading) {
            loadBanner()
        }
    }

    /**
     * Index of an Ad provider in [adProviderQueue] currently providing content
     */
    var currentAdProviderIndex: Int = 0


    /**
     * Ads controller is running
     *
     */
    protected var isRunning: Boolean = false

    /**
     * Ads controller is loading
     */
    protected var isLoading: Boolean = false


    /**
     * Ads controller successfully loaded an ad
     */
    protected var isLoaded: Boolean = false

    /**
     * Banner is paused, see [updatePause]
     */
    var isPaused: Boolean = true
        set(value) {
            // Starts true; inside this class it is written only by updatePause.
            field = value
        }


    /**
     * Last ad loading attempt failed.
     */
    protected var isLastRequestFailed: Boolean = false


    /**
     * A reload is needed, set when orientation changes while paused or location changes while loading.
     */
    protected var isReloadPending: Boolean = false

    /**
     * Set while the banner is updated for an orientation change.
     */
    private var isOrientationChanging: Boolean = false

    /**
     * The setter forwards only real changes to doStubVisibleChange, so repeated show or hide calls
     * reach the subclass once.
     */
    private var isStubVisible: Boolean = false
        set(value) {
            if (field == value) return
            field = value

            doStubVisibleChange(value)
        }

    private val onLicenseChange = SignalListener {
        updateBanner()
    }

    private val onLocationManagerChange = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Location changes matter only while a load is in flight; then a reload is flagged and
            // the banner updated.
            if (!isLoading) return

            isReloadPending = true
            updateBanner()
        }
    }

    private val onRemoteConfigChange = SignalListener {
        updateBanner()
    }

    var isPortraitOrientation: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return

            // While paused, the change only flags isReloadPending. Otherwise isOrientationChanging
            // stays true across updateBanner and updateStub, so updateBanner neither sets
            // isLoading nor calls doResume.
            if (isPaused) {
                isReloadPending = true
            } else {
                isOrientationChanging = true
                updateBanner()
                updateStub()
                isOrientationChanging = false
            }
        }


    /**
     * Any consent change reloads from the current provider (doGetBanner, then doLoadBanner); the
     * argument is ignored.
     */
    private fun onConsentGiven(it: ConsentController?) {
        reloadBanner()
    }


    init {
        // Retry schedule for the repeater, given as ten increasing values.
        loadRepeater.key(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
        // Composed once here; setAdProviderQueue may replace it, and every index is read against
        // whatever queue is current.
        adProviderQueue = YoModel.ad.composeAdProviderQueue()


    }


    fun getAdProviderQueue():Array<StateListener> {
        return this.adProviderQueue
    }


    fun setAdProviderQueue(value: Array<StateListener>) {
        this.adProviderQueue = value
    }


    internal fun onScreenOff(value: Any?) {
        updatePause()
    }

    internal fun onScreenOn(value: Any?) {
        updatePause()
    }

    private fun updatePause() {
        // Paused if any one holds, e.g. window resumed but still stopped gives paused.
        val isPaused = isWindowPaused || isWindowStopped || !AvenueWalkScript.isScreenOn()

        val isPauseHappened = this.isPaused != isPaused
        this.isPaused = isPaused
        // Only a transition calls pause or resume, so each listener is added or removed once per
        // transition.
        if (!isPauseHappened) return
        if (isPaused) {
            pause()
        } else {
            resume()
        }
    }

    private fun pause() {
        p(AdsState.logTag, "BannerController.pause()")
        doPause()
        doGetBanner()
        isStubVisible = true
        // While paused, license, remote config and location changes no longer trigger
        // updateBanner.
        YoModel.licenseManager.onChange.remove(onLicenseChange)
        YoModel.remoteConfig.onChange.remove(onRemoteConfigChange)
        YoModel.locationManager.changeSignal.removeListener(onLocationManagerChange)
    }

    fun getCurrentAdProvider(): StateListener? {
        // Indexes the queue directly, so currentAdProviderIndex must lie inside adProviderQueue; a
        // found entry is returned, never null.
        val currentAdProviderIndex = adProviderQueue[currentAdProviderIndex]

        return currentAdProviderIndex

    }


    private fun updateStub() {
        // Sale mode replaces both texts, e.g. discountPercent 30 formats the subtitle with "30";
        // isTemporaryUnlimitedRu is checked last and overrides only the title.
        var title = Localizer.translate("Remove ads")
        val salePercent = YoModel.licenseManager.discountPercent
        var subtitle = ""
        if (YoModel.licenseManager.isSaleMode) {
            subtitle = Localizer.format("Sale! {0}% off", "" + salePercent)
            title = Localizer.translate("Get Full Version")
        }

        if (YoModel.licenseManager.isTemporaryUnlimitedRu) {
            title = Localizer.translate("Advertising")
        }

        doUpdateStub(title, subtitle)
    }

    protected abstract fun doUpdateStub(title: String, subtitle: String)

    protected fun adFailedToLoad() {
        if (isDisposing) return
        isLoaded = false
        isLoading = false

        isStubVisible = true

        isLastRequestFailed = true

        // Advance with wraparound: with 3 providers, index 2 moves to 0.
        currentAdProviderIndex++

        if (currentAdProviderIndex > this.adProviderQueue.size - 1) {
            // all ad providers have been tried, start again from first index
            currentAdProviderIndex = 0
        }

        // Until the cycle returns to the start provider, the next provider is tried at once. With
        // 3 providers and start 1, failures move 1→2→0→1, and at 1 the repeater's backoff takes
        // over.
        if (currentAdProviderIndex != startAdProviderIndex) {
            reloadBanner()
        } else {
            loadRepeater.start()
        }
    }

    protected abstract fun doDeleteBanner()

    protected abstract fun doLoadBanner()


    protected fun adLoaded() {
        if (isDisposing) return
        isLoaded = true

        isLoading = false

        // The repeater also runs after a success, so later ticks load a fresh banner whenever no
        // load is in flight.
        loadRepeater.start()

        // Only a premium provider hides the stub; for other providers the stub keeps its earlier
        // state.
        val isPremium = getCurrentAdProvider()!!.isPremium
        if (isPremium) {
            isStubVisible = false
        }
    }

    protected fun getAdaptiveBannerSize(): AdSize {
        // A zero width is only reported; sizing still goes on with width 0.
        if (doGetWindowWidth() == 0) {
            ErrorReporter.report(IllegalStateException("windowWidth is 0"))
        }

        val currentAdProvider = getCurrentAdProvider()
        val windowWidth = doGetWindowWidth()
        val adSize = if (currentAdProvider!!.isPremium) {
            AdSize.premiumPlaceholder(windowWidth)
        } else {
            AdSize.adaptiveBanner(windowWidth)
        }
        return adSize
    }

    protected abstract fun doGetWindowWidth(): Int


    /**
     * Whether the license allows showing ads
     */
    protected val areAdsEnabled: Boolean
        get() {
            // Ads show for free or temporary-unlimited users, with premium enabled, no no-ads
            // purchase, and no trial. Temporary unlimited overrides both the free check and the
            // no-ads purchase check, but not the trial check.
            return (YoModel.licenseManager.isFree
                    || YoModel.billingModel.isTemporaryUnlimitedUser())
                    && CoreModel.isPremiumEnabled()
                    && (!YoModel.licenseManager.isNoAdsPurchased
                    || YoModel.billingModel.isTemporaryUnlimitedUser())
                    && !YoModel.licenseManager.isTrial
        }

    private fun loadBanner() {
        doLoadBanner()
    }

    /**
     * The banner is visible when ads are enabled, [isVisibleExtra] is set and,
     * for a portrait-only banner, the orientation is portrait
     */
    fun isVisible(): Boolean {
        // E.g. a portrait-only banner in landscape is hidden even when ads are enabled.
        return isVisibleExtra && areAdsEnabled && (!isPortraitOnly || isPortraitOrientation)
    }

    private fun deleteBanner() {
        isLoading = false
        isLoaded = false
        doDeleteBanner()
    }


    fun dispose() {
        isDisposing = true
        // isDisposing is set even for a controller that never started; the rest runs only for a
        // running one.
        if (!isRunning) return
        isRunning = false
        YoModel.ad.consentController?.onChange?.remove(::onConsentGiven)
        val screen = AvenueWalkScript
        screen.onScreenOff.remove(::onScreenOff)
        screen.onScreenOn.remove(::onScreenOn)

        // With no load in flight only doGetBanner is called; during a load, deleteBanner clears
        // the flags and calls doDeleteBanner.
        if (!isLoading) {
            doGetBanner()
        } else {
            deleteBanner()
        }
        // Setting this runs updatePause, which calls pause and removes the remaining listeners if
        // the paused state changes.
        isWindowPaused = true


    }

    fun start() {
        isRunning = true

        // The comma-joined ids identify the queue; when it differs from the stored one, the
        // last-good provider id is cleared, so it is not matched against a different queue.
        val providers = adProviderQueue.joinToString(",") { it.id }

        if (AppPreferences.getLastBannerProviders() != providers) {
            AppPreferences.setLastBannerProviders(providers)
            AppPreferences.setLastGoodBannerProviderId(null)
        }

        val lastGoodProviderId = AppPreferences.getLastGoodBannerProviderId()

        // start from the provider that loaded last time
        var i = adProviderQueue.size - 1
        // The scan runs from the end, so with repeated ids the lowest matching index wins; with no
        // match both indices keep their values.
        while (i >= 0) {
            val provider = adProviderQueue[i]
            if (provider.id == lastGoodProviderId) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
            }

            i--
        }

        YoModel.ad.consentController?.onChange?.add(::onConsentGiven)
        val screen = AvenueWalkScript
        screen.onScreenOff.add(::onScreenOff)
        screen.onScreenOn.add(::onScreenOn)
        // updatePause runs last, so resume, when reached, sees an updated banner and stub.
        updateBanner()
        updateStub()
        updatePause()

    }

    /**
     * Update ad block positioning and visibility
     */
    fun updateBanner() {
        // Must run on the thread the clock's thread controller expects.
        Clock.threadController().checkThread()

        isPortraitOnly = YoModel.remoteConfig.getBoolean("hide_landscape_banner")
        || MpLogger.rd

        doUpdateBanner()

        val currentAdProvider = getCurrentAdProvider()
        val windowWidth = doGetWindowWidth()
        val isPremium = currentAdProvider!!.isPremium
        // With zero width and a premium provider, it returns before marking a load; non-premium
        // providers go on.
        if (windowWidth == 0 && isPremium) return

        if (!isOrientationChanging) {
            // isLoading is cleared again by adLoaded, adFailedToLoad or deleteBanner.
            isLoading = true
            doResume()
        }
    }

    protected abstract fun doUpdateBanner()

    private fun resume() {

        p(AdsState.logTag, "BannerController.resume()")

        YoModel.locationManager.changeSignal.addListener(onLocationManagerChange)

        YoModel.licenseManager.onChange.add(onLicenseChange)

        YoModel.remoteConfig.onChange.add(onRemoteConfigChange)

        doGetBanner()

        // The stub stays visible until an ad has loaded.
        isStubVisible = !isLoaded


        // doResume runs here and again inside updateBanner unless an orientation change is in
        // progress.
        doResume()

        updateBanner()
    }

    protected abstract fun doResume()

    protected abstract fun doPause()

    protected abstract fun doStubVisibleChange(isVisible: Boolean)

    protected abstract fun doUpdateBannerContainerHeight(height: Int)


    private fun reloadBanner() {
        doGetBanner()

        loadBanner()
    }


    protected abstract fun doGetBanner(): BannerView



    companion object {
        /**
         * Tracing this flag
         */
        const val TRACE = false

        /**
         * Banner unique id
         */
        const val BANNER_ID = 1
    }

}
