/*
 * Adapts the shared AppWindow to Android by holding the context, the host view and the fragment,
 * and by supplying Android-specific banner, guide, popup and native-UI controllers. The preload
 * starts in createView through a MainPreloadTask. When it is done, onPreloadFinishedHook wires the
 * landscape callbacks on the GL thread, and onAfterPreload sets the volume, subscribes to license
 * changes, checks weather freshness, runs one-time upgrade steps and may show the splash ad. Work
 * is split between the GL thread (glThreadController.post) and Clock's queues. onDispose undoes
 * what onAfterPreload set up. The ad controllers are created lazily on first use.
 */
package app.startup

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import ads.AdController
import app.ads2.BannerAdController
import app.alarm.WallpaperOptions as AlarmSettings
import app.background.AppHost
import app.bitmap2.BitmapManager
import app.guide.AndroidGuideController
import app.guide.LandscapeTrialHandler as ShowcaseItemSource
import app.location.LocationRepository
import app.menu2.StoragePermissionWizard
import app.menu2.TaskMode
import app.navigation.IntentExtras
import app.navigation.IntentInput
import app.navigation.MainFragment
import app.permission2.ResultHandler
import app.render.AndroidGlView
import app.scene.registry.SceneRegistrar
import app.task2.AppWindow
import app.task2.HostWindowBase as ImageImport
import app.task2.NativeUiProvider
import app.thunder.LandscapeContext
import app.util.AdsState
import app.util.Clock
import app.util.DeferredTask
import landscape.migration.MoveLandscapesTask
import i18n.Localizer
import report.ErrorReporter
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2
import time.TimeUtils
import tutorial.GuideController
import yo.activity.MainActivity
import yo.app.AuthorLandscapeWizard
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.core.options.AppOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import rs.core.event.SignalListener

/**
 * Subclasses supply setDisplayMode, handlePermissionResult and showSplashAdImpl; everything else
 * here is shared Android behaviour.
 */
abstract class AndroidWindow(val context: Context, val androidView: View, clientItem: String) : AppWindow(clientItem) {
    lateinit var container: ViewGroup
    lateinit var fragment: Fragment
        protected set
    /**
     * Read in onAfterPreload to decide whether to try the splash ad, and cleared by
     * showSplashAdIfReady once it does.
     */
    var splashAdPending = false

    /**
     * The cast throws ClassCastException if glView is not an AndroidGlView.
     */
    val glView2: AndroidGlView
        get() = glView as AndroidGlView

    /**
     * Created on first read of adController2.
     */
    private var adController: AdController? = null
    /**
     * Set by initMenuController, then stopped and cleared in onDispose.
     */
    private var menuController: BannerAdController? = null
    /**
     * Created by getPopupAdController, then disposed and cleared in onDispose.
     */
    private var popupAdController: PopupAdController? = null

    /**
     * requireActivity throws IllegalStateException while the fragment is not attached.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    // Weather refresh on user entrance is skipped until this time; -1 when not set
    private var weatherDeadlineMs: Long = -1
    /**
     * Fired by onHostLoaded, after hostLoaded is set.
     */
    val hostLoadedEvent = EventDispatcher2()
    /** Fired when the window is set up after its preload (onAfterPreload, GL thread): the event the dream and TV read as locationEvent. */
    val initializedEvent get() = locationEvent
    private var hostLoaded = false
    private val stateEvent = EventDispatcher2()

    /**
     * Runs at construction, so nativeUi and launchParams exist before any preload.
     */
    init {
        nativeUi = AuthorLandscapeWizard(this)
        launchParams = IntentInput()
    }

    private val dialogCallback: () -> Unit = {}

    /**
     * The forecast panel belongs to the GL screen, so the update is posted there; the isDestroyed
     * check covers a window disposed between the post and its run.
     */
    private fun updateTrialDays() {
        val limitedDaysCount = YoModel.licenseManager.limitedDaysCount
        glThreadController.post {
            if (isDestroyed()) return@post
            glView.screen.forecastPanelController.updateLimitedDaysCount()
        }
    }

    /**
     * Prefers an already loaded native splash ad. Otherwise, unless the temporary unlimited
     * licence applies, it shows the interstitial and stamps the buy-unlimited time that
     * shouldSkipSplashAd later reads.
     */
    private fun showSplashAdIfReady() {
        val settings = AdsSettings
        // This stamp is what isPsiDisplayTimedOut measures from.
        settings.timestampPsiDisplay()
        // Cleared before any display path, so a later onAfterPreload does not show the splash a
        // second time.
        splashAdPending = false
        if (YoModel.ad.nativeSplashOwner.isLoaded()) {
            getOrCreatePopupAdController().openDialog(dialogCallback)
            return
        }
        if (!YoModel.licenseManager.isTemporaryUnlimitedRu) {
            val controller = getPopupAdController()
            controller.showYoInterstitial { dialogCallback() }
            settings.timestampPsiBuyUnlimited()
        }
    }

    /**
     * Returns the same instance until onDispose clears the field.
     */
    private fun getPopupAdController(): PopupAdController {
        var result = popupAdController
        if (result == null) {
            result = PopupAdController(this)
            popupAdController = result
        }
        return result
    }
    /**
     * Decides to cancel splash ad initialization.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) return true

        // loadingState 1 with a guide on screen skips the splash, so the ad never covers the
        // guide.
        if (loadingState == 1 && getGuideController().currentGuide != null) return true

        val nativeSplashOwner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        // Only without a loaded native ad: after an interstitial at requestTimeMs 1,000,000 with a
        // 60 s timeout, splash is skipped while now is below 1,060,000.
        if (!nativeSplashOwner.isLoaded()) {
            val requestTimeMs = AdsSettings.getPsiBuyUnlimitedTimestamp()
            val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            if (!TimeUtils.isUnset(requestTimeMs) && TimeUtils.now() < requestTimeMs + timeoutSec * 1000L) {
                return true
            }
        }
        return false
    }

    private fun discardAllDigests() {
        // The repository's infos are the main thread's (onAfterPreload runs on the GL thread)
        Clock.mainThread().post {
        p("YoWindow.discardDigestsForAllLocations()...")
        // Every known location has its digest reset before clearAll empties the repository.
        for (entry in LocationRepository.getInfosById().entries) {
            val info = entry.value
            val location = info.getServer()
            p("digest discarded: ${location.id}, ${location.name}")
            location.resetEDigest()
        }
        LocationRepository.clearAll()
        }
    }

    private fun checkBitmapLeaks() {
        // Deferred, so the count is taken after the rest of onDispose, including super.onDispose,
        // has released its bitmaps.
        Clock.threadController().post { reportBitmapLeaks() }
    }
    /**
     * Check if current weather download is needed
     */
    private fun checkCurrentWeatherDownload() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        // A timeout of -1 switches this check off.
        if (timeout == -1L) return

        val provider = getWindowModel().model.forecastState.primary
        val now = TimeUtils.now()
        val lastFetchMs = provider.lastFetchMs
        // Downloads only when fetched before and the age exceeds the timeout, e.g. timeout 600000
        // ms and last fetch 700000 ms ago.
        if (TimeUtils.isUnset(lastFetchMs) || timeout >= now - lastFetchMs) return

        val task = provider.createLoadTask(false, 300000L, false)
        task.start()
    }

    private fun checkForecastDownload() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeout == -1L) return

        val provider = getWindowModel().model.forecastState.forecast
        val now = TimeUtils.now()
        val timestamp = provider.timestamp
        if (TimeUtils.isUnset(timestamp) || timeout >= now - timestamp) return

        val task = provider.createFetchTask(false, 300000L, false)
        task.start()
    }

    /**
     * While a deadline is set by handleIntent, both entrance refreshes are skipped until
     * onResumeHook clears it.
     */
    private fun checkWeatherDownloads() {
        if (weatherDeadlineMs != -1L) return

        checkCurrentWeatherDownload()
        checkForecastDownload()
    }

    override fun onAfterPreload() {
        // Pending queued tasks run first, so the setup below sees their effects.
        Clock.threadController().queue.flush()
        // The alarm sound volume is applied only when loadingState is 2.
        if (loadingState == 2) {
            val alarmSettings = AlarmSettings.soundOptions
            soundManager.setVolume(alarmSettings.volume)
        }
        updateTrialDays()
        YoModel.licenseManager.onChange.add(licenseChangedAction)
        checkWeatherDownloads()
        val yoOptions = AppOptions
        // Each flag is set before its discard, so each upgrade step runs once; with
        // lastVersionCode 400 both conditions hold and digests are discarded twice in one call.
        if (yoOptions.lastVersionCode < 461 && !yoOptions.isUpgraded461) {
            yoOptions.isUpgraded461 = true
            discardAllDigests()
        }
        if (yoOptions.lastVersionCode < 535 && !yoOptions.isUpgraded535) {
            p("Upgrading regions")
            yoOptions.isUpgraded535 = true
            discardAllDigests()
        }
        if (loadingState == 1 && !DebugOptions.isSplashAdsDisabled) {
            getPopupAdController().start()
        }
        // The splash needs a pending request, a running and unpaused window, and no skip reason
        // from shouldSkipSplashAd.
        if (splashAdPending && !isStopped() && !isPaused() && !shouldSkipSplashAd()) {
            showSplashAdIfReady()
        }
        // Fired last, so listeners see a fully set-up window.
        initializedEvent.fire()
    }

    /**
     * The task registers scenes on each LandscapeContext it creates, and setPreloadTask stores the
     * task that onPreloadFinishedHook reads back.
     */
    override fun createView() {
        p("AndroidWindow.doCreate(), before create preload task")
        val task = MainPreloadTask(this)
        task.contextSetup = { e: LandscapeContext ->
            SceneRegistrar.registerScenes(e)
        }
        setPreloadTask(task)
    }

    override fun createBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", context, androidView)
    }

    override fun createLandscapeInfoProvider(): GuideController {
        return AndroidGuideController(this)
    }

    /**
     * Only a MainFragment host can launch capture or picking; other hosts and sources are ignored.
     */
    override fun handleOrganizerAction(imageSource: ImageImport.ExportSource) {
        val host = fragment
        if (host is MainFragment) {
            if (imageSource == ImageImport.ExportSource.CameraSource) {
                host.launchCameraCapture()
            } else if (imageSource == ImageImport.ExportSource.GallerySource) {
                host.openDocumentPicker()
            }
        }
    }

    override fun createNativePopupAdController(): NativePopupAdController {
        // The cast throws if the fragment is not a MainFragment.
        return AndroidSimpleNativePopupAdController(fragment as MainFragment)
    }

    override fun createNativeUiProvider(): NativeUiProvider {
        return DebugInfoProvider(this)
    }

    override fun onDispose() {
        if (verboseLogging) p("YoWindow.dispose(), this=$this")
        // Before preload nothing from onAfterPreload exists, so only the base disposal runs.
        if (!isPreloaded()) {
            super.onDispose()
            return
        }
        // The window model and GL view are touched only while the view is attached;
        // super.onDispose stays last, after every controller is released.
        if (isViewAttached()) {
            getWindowModel().dispose()
        }
        if (menuController != null) {
            menuController!!.stop()
        }
        menuController = null
        popupAdController?.dispose()
        popupAdController = null
        getNativePopupAdController()?.dispose()
        setNativePopupAdController(null)
        textureAtlas?.disposeTexture()
        textureAtlas = null
        // Paired with the add in onAfterPreload, so license changes stop reaching a disposed
        // window.
        YoModel.licenseManager.onChange.remove(licenseChangedAction)
        if (isViewAttached()) {
            glView2.dispose()
        }
        soundManager.dispose()
        checkBitmapLeaks()
        super.onDispose()
    }

    private fun reportBitmapLeaks() {
        // Reports only in rd logging mode, and only when no host clients remain but BitmapManager
        // still holds bitmaps; the dump goes to both the log and the error report.
        if (MpLogger.rd && !AppHost.hasActiveClients() && BitmapManager.hasBitmaps()) {
            p(
                """
        BitmapManager...
        ${BitmapManager.dumpState()}
        """.trimIndent()
            )
            ErrorReporter.put("items", BitmapManager.dumpState())
            severe("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    /**
     * Called from licenseChangedAction: it refreshes the trial-day count and schedules the GL
     * screen's validation.
     */
    private fun refreshLicenseState() {
        updateTrialDays()
        glThreadController.post {
            if (!isDestroyed()) glView2.screen.scheduleValidation()
        }
    }

    override fun onPreloadFinishedHook() {
        // The preload task is assigned in createView and must exist when preloading finishes.
        val task = getPreloadTask() ?: error("Required value was null.")
        // A missing UI atlas is reported but not fatal, while a landscape without info stops the
        // call by throwing IllegalStateException.
        if (task.uiAtlasTask.getAtlas() == null) {
            severe("uiAtlas is null")
            ErrorReporter.reportException(IllegalStateException("uiAtlas is null"))
        }
        val landscape = task.landscape
        if (landscape.getInfo() == null) {
            error(
                "landscape.info is null" +
                    ", landscape=" + landscape +
                    ", landscape.isDisposed()=" + landscape.isDisposed +
                    ", landscape.isStarted()=" + landscape.isStarted()
            )
        }
        // The screen's landscape is made by afterPreload, posted to the GL thread just before this
        glThreadController.post {
        val windowLandscape = glView.screen.landscapeController
        // Landscape messages open a guide only when the host is a MainFragment.
        windowLandscape.messageHandler = { landscapeId: String, doManifestUpdate: Boolean ->
            if (fragment is MainFragment) {
                showLandscapeGuide(landscapeId, doManifestUpdate)
            }
        }

        windowLandscape.landscapeProvider.provider = {
            scheduleOpenAlarmList()
        }
        }
        // When ads are paused, the shared AdController is created if needed and started.
        if (AdsState.adsPaused) {
            adController2.start()
        }
    }

    /**
     * Runs the per-day trial countdown for the selected location's landscape and shows the trial
     * guide when needed.
     */
    override fun updateContent() {
        if (glView.mode == 2) return
        if (fragment !is MainFragment) return

        val locationManager = YoModel.locationManager
        val landscapeManager = YoModel.landscapeManager
        val licenseManager = YoModel.licenseManager
        val locationId = locationManager.selectedId
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // A random landscape has no single info to count, so it is left alone.
        if (landscapeId == "#random") return
        landscapeId = YoModel.landscapeManager.resolveLandscapeId(landscapeId)
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            ErrorReporter.put("landscapeId", landscapeId)
            ErrorReporter.reportException(IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped"))
            return
        }
        // Counting applies to a free licence on a premium landscape that is either not native or
        // not covered by the native allowance, unless locking is disabled in debug options.
        val fullLimitedAccess = licenseManager.isFree && info.isPremium() &&
                (!(info.isNative()) ||
                        !licenseManager.allNativeLandscapesAllowed()
                        )  && !DebugOptions.isLandscapesLockingDisabled
        // Entered while days remain or on the first visit (no timestamp); a counter already at 0
        // with a timestamp is left alone.
        if (fullLimitedAccess && (info.trialDaysCounter != 0 || TimeUtils.isUnset(info.trialTimestamp))) {
            var oldDaysCounter = info.trialDaysCounter
            // A negative counter is reported and treated as 0.
            if (oldDaysCounter < 0) {
                ErrorReporter.reportException(IllegalStateException("trialDaysCounter is negative, fixed"))
                oldDaysCounter = 0
            }
            val oldTimestamp = info.trialTimestamp
            val now = Clock.now()
            var needNotify = TimeUtils.isUnset(oldTimestamp)
            // At most one day is used per call once more than 24 h (86400000 ms) have passed:
            // counter 3 with a stamp 25 h old becomes 2, is restamped now, and notifies unless the
            // trial is rewarded.
            if (!needNotify && now - oldTimestamp > 86400000L && oldDaysCounter > 0) {
                oldDaysCounter--
                info.trialDaysCounter = oldDaysCounter
                info.trialTimestamp = now
                needNotify = (oldDaysCounter != 0) && !info.isRewardedTrial
            }
            // A first visit, or a stamp in the future such as after a clock change, is restamped
            // to now.
            if (TimeUtils.isUnset(oldTimestamp) || oldTimestamp > now) {
                info.trialTimestamp = now
            }
            info.trialDaysCounter = oldDaysCounter
            info.apply()
            // Reaching 0 always notifies: counter 1 with a stamp 25 h old drops to 0, and although
            // the decrement step set notify false, it is forced true here.
            needNotify = if (oldDaysCounter != 0) needNotify else true
            p(
                "${if (info.hasManifest) info.manifest.name else "?"}" +
                        ", oldTimestamp=${TimeUtils.formatTime(oldTimestamp)}, trialDaysCounter=${info.trialDaysCounter}" +
                        ", notify=${needNotify}"
            )
            if (needNotify) {
                // The guide's first-time flag is true only when no timestamp existed before.
                showLandscapeGuide(landscapeId, TimeUtils.isUnset(oldTimestamp))
            }
        }
    }

    /**
     * Throws if the landscape is not in LandscapeInfoCollection; firstTime becomes the source's
     * trialActive.
     */
    private fun showLandscapeGuide(landscapeId: String, firstTime: Boolean) {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: error("Required value was null.")
        val guideController = getGuideController() as AndroidGuideController
        val source = ShowcaseItemSource(guideController, info.id)
        source.trialActive = firstTime
        guideController.startGuide(source)
    }

    private fun scheduleOpenAlarmList() {
        // Queued on Clock's thread controller instead of starting the activity inside the caller.
        Clock.threadController().enqueue {
            openAlarmList()
        }
    }

    private fun openAlarmList() {
        val intent = Intent(context, AlarmListActivity::class.java)
        // With CLEAR_TOP, an AlarmListActivity already in the task is brought forward and the
        // activities above it are closed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    fun handleIntent(intent: Intent) {
        // Reset for each intent; notification intents hold off the entrance refresh for 5 minutes
        // (300000 ms).
        weatherDeadlineMs = -1L
        if (IntentExtras.isFirebaseNotification(intent)) {
            weatherDeadlineMs = TimeUtils.now() + 300000L
        }
    }

    override fun onPauseHook() {
    }

    fun isPsiDisplayTimedOut(): Boolean {
        val now = TimeUtils.now()
        val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val requestTimeMs = AdsSettings.getPsiDisplayTimestamp()
        // True when nothing was displayed yet or the timeout has passed; with 1800 s, a display at
        // time T counts as timed out after T + 1800000 ms.
        return TimeUtils.isUnset(requestTimeMs) || now > requestTimeMs + timeoutSec * 1000L
    }

    override fun onResumeHook() {
        // An expired deadline is cleared here, letting checkWeatherDownloads run again; the
        // weather models exist only after preload.
        if (weatherDeadlineMs != -1L && TimeUtils.now() > weatherDeadlineMs) weatherDeadlineMs = -1L
        if (isPreloaded()) {
            checkWeatherDownloads()
        }
    }

    override fun onLandscapeOrganizerClosed() {
        // Does nothing unless the popup controller was already created.
        popupAdController?.requestShow()
    }

    /**
     * The surface resumes before the stage is unpaused, the reverse of onContentStop.
     */
    override fun onContentStart() {
        glView2.glSurfaceView.onResume()
        glView.stageRoot.setPaused(false)
    }

    override fun onContentStop() {
        // The stage pauses at once, while the surface pause goes through the GL thread and then
        // Clock's queue, so it comes after GL work that is already posted.
        glView.stageRoot.setPaused(true)
        glThreadController.post {
            if (isDestroyed()) return@post

            Clock.threadController().enqueue {
                glView2.glSurfaceView.onPause()
            }
        }
    }

    fun initMenuController() {
        val controller = BannerAdController(this)
        // Outside loadingState 2, with a MainActivity host, the extra banner stays hidden while
        // the wake lock is held.
        if (loadingState != 2) {
            val fragment = fragment
            if (fragment is MainFragment) {
                val activity = fragment.requireActivity()
                if (activity is MainActivity) {
                    controller.setExtraHidden(activity.isWakeLockHeld())
                }
            }
        }
        controller.start()
        menuController = controller
    }

    fun onHostLoaded() {
        if (verboseLogging) p("YoWindow.onHostLoaded()")
        hostLoaded = true
        hostLoadedEvent.fire()
    }

    fun fireStateEvent() {
        stateEvent.fire()
    }

    abstract fun setDisplayMode(displayMode: Int)

    val adController2: AdController
        get() {
            var controller = adController
            if (controller == null) {
                controller = AdController(this)
                adController = controller
            }
            return controller
        }

    /**
     * Flips the stage debug mode on the GL thread, which owns the stage.
     */
    fun toggleOptionAsync() {
        glThreadController.post {
            glView2.stage.isDebugMode = !glView2.stage.isDebugMode
        }
    }

    /**
     * The callback receives true when Back was consumed: first by stopping a game, then by
     * landscape editing, and finally by halting a fling in the landscape nest.
     */
    fun handleBackAction(callback: (Boolean) -> Unit) {
        // Queued tasks run first, so the checks below see current state.
        Clock.threadController().queue.flush()
        if (isPreloaded() && gameController.requestGameStop()) {
            callback.invoke(true)
            return
        }
        if (mode == AppWindow.Mode.EDIT_LANDSCAPE) {
            callback.invoke(editLandscapeController.onBackAction())
            return
        }
        val flingCheck = {
            val touchController = glView.screen.landscapeNest
            val nestTouch = touchController.controller
            if (nestTouch.isFlinging) {
                // Releasing the fling uses up the Back press; either answer is delivered through
                // Clock's queue rather than from the GL thread.
                nestTouch.release()
                Clock.threadController().enqueue {
                    callback.invoke(true)
                }
            } else {
                Clock.threadController().enqueue {
                    callback.invoke(false)
                }
            }
        }
        // The fling check waits for the window's preload (its GL thread and screen), as Back may come before it.
        if (isPreloaded()) glThreadController.post(flingCheck) else preloadDoneEvent.addOnce { flingCheck() }
    }

    override fun isPortrait(): Boolean {
        // Landscape, square and undefined orientations all count as not portrait.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    abstract fun handlePermissionResult(permissions: Array<String>, handler: ResultHandler)

    protected abstract fun showSplashAdImpl()

    fun requestShowAd() {
        // Delegates to the subclass's showSplashAdImpl.
        showSplashAdImpl()
    }

    fun showSaveLandscapeDialog() {
        val builder = AlertDialog.Builder(fragment.requireContext())
        val title = Localizer.get("Would you like to save the landscape?")
        val message = Localizer.get("Keep the landscape even if YoWindow is uninstalled.")
        builder.setMessage(message)
        builder.setTitle(title)
        // A null listener lets the Skip button just dismiss the dialog.
        builder.setNegativeButton(Localizer.get("Skip"), null)
        builder.setPositiveButton(Localizer.get("Save")  + "...", DialogInterface.OnClickListener { dialog, which ->
            val wizard = StoragePermissionWizard(fragment, (fragment as MainFragment).activityResultController)
            wizard.resultEvent.add(wizardListener)
            wizard.start(TaskMode.SAVE_LANDSCAPE)
        })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Added in onAfterPreload and removed in onDispose; the isDestroyed guard covers signals that
     * arrive during teardown.
     */
    private val licenseChangedAction = SignalListener action@{
        if (isDestroyed()) return@action
        refreshLicenseState()
    }
    private val wizardListener = WizardFinishListener()

    /**
     * A nested class, so it holds no reference to the window.
     */
    class WizardFinishListener: ChangeListener<Any> {
        override fun onEvent(value: Any) {
            // Any value that is not a WizardResult throws ClassCastException here.
            onWizardFinished(value as StoragePermissionWizard.WizardResult)
        }

        fun onWizardFinished(event: StoragePermissionWizard.WizardResult) {
            p("Wizard finished, result=${event.code}")
            // The move starts whenever MoveLandscapesTask allows it, whatever the result code is.
            if (MoveLandscapesTask.canMoveLandscapes()) {
                MoveLandscapesTask().start()
            }
        }
    }
}
