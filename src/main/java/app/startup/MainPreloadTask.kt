/*
 * Drives the main window's startup as a tree of child tasks: a short idle wait, then sound setup,
 * waiting for AppHost, creating the GL surface, an optional ad load and the optional location
 * auto-detect composite. Progress is signalled through ManualTask children that callbacks finish:
 * the idle wait from queued Clock callbacks, the host step in finishLoad, the surface step once
 * the surface's created event is relayed through Clock.threadController(), and the permission step
 * from the permission result. glSurfaceView is created only in finishLoad, so createView throws if
 * it runs earlier, and doFinish unregisters the surface listener only when the surface exists.
 */
package app.startup

import android.opengl.GLSurfaceView
import android.widget.RelativeLayout
import analytics.Analytics
import app.background.AppHost
import debug.Assert
import common.LocationPermissionHelper as LocationPermissions
import app.event.AndroidSoundManager
import config.FeatureFlags
import app.surface.SurfaceView
import app.http.transfer.TransferManager as TransferHelper
import theme.attributes.HostView as ItemTask
import app.navigation.IntentExtras
import app.permission2.ResultHandler
import app.render.PixiTask
import app.task2.AppWindow
import app.store.CoreModel
import app.task2.PreloadTask
import app.ui.intent.DeviceInfo
import app.util.AdsState
import app.util.AppContextHolder
import app.util.Clock
import app.util.DeferredTask
import rs.core.event.ChangeListener
import rs.core.event.SurfaceCreatedEvent
import rs.core.p
import rs.core.severe
import rs.core.task.LoadTask
import rs.core.task.ManualTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdLoadTask

class MainPreloadTask(awin: AndroidWindow): PreloadTask(awin) {
    override val window = awin
    lateinit var glSurfaceView: SurfaceView
    /**
     * Holds the "Surface Created" task from createGlSurface until the first relayed event finishes
     * it; it is null afterwards, which marks a repeated event.
     */
    private var surfaceCreatedTask: Task2? = null
    private lateinit var firstLocationPermissionTask: ManualTask
    private lateinit var hostLoadedTask: ManualTask
    /** True while the first location permission prompt is unanswered (resolveLocation); nothing else reads it (README). */
    private var permissionPending = false

    fun setPermissionPending(pending: Boolean) {
        permissionPending = pending
    }

    /**
     * Registered in createGlSurface; it removes itself on the first event, and doFinish removes it
     * again in case the preload ends before any event arrives.
     */
    private val onSurfaceCreatedListener = object: ChangeListener<Any?> {
        override fun onEvent(givenValue: Any?) {
            onGlSurfaceCreated(givenValue as SurfaceCreatedEvent)

        }

        private fun onGlSurfaceCreated(e: SurfaceCreatedEvent) {
            glSurfaceView.onSurfaceCreated.remove(this)

            p("win.preload.onGLSurfaceCreated(), threadController=${glSurfaceView.threadController}")
            p(DeviceInfo.getDeviceInfo())
            val awin = (this@MainPreloadTask.window)
            // The window gets the surface's thread controller before setupPreloadTasks runs and
            // before the surface task is completed.
            awin.glThreadController = glSurfaceView.threadController
            setupPreloadTasks()
            Clock.threadController().post { onGlThreadReady(this@MainPreloadTask) }
        }

        private fun onGlThreadReady(preloadTask: MainPreloadTask) {
            // surfaceCreatedTask is cleared after the first completion, so a second relayed event
            // finds null and is only logged.
            if (surfaceCreatedTask == null) {
                severe("onGLSurfaceCreated() called for the second time")
                return
            }
            // A cancelled preload leaves the surface task unfinished and the field still set.
            if (preloadTask.isCancelled) return
            surfaceCreatedTask?.done()
            surfaceCreatedTask = null
        }


    }

    init {
        name = "MainActivity.preload task"
    }

    /**
     * Returns null, so there is no location task, when geolocation is unavailable or location
     * services are off; otherwise it returns a LoadTask that resolveLocation fills.
     */
    override fun createFallbackLocationTask(): Task2? {
        Analytics.logEvent("create_location_autodetect_task", null)
        val context = AppContextHolder.getContext()
        val locationManager = YoModel.locationManager
        val isLocationEnabled = Assert.isLocationEnabled(context)

        if (!FeatureFlags.isGeoLocationAvailable()|| !isLocationEnabled) {
            Analytics.logEvent("location_detection_unavailable", null)
            return null
        }
        Analytics.logEvent("location_detection_available", null)

        val task = LoadTask()
        task.name = "GeoLocation auto-detect composite"
        Companion.resolveLocation(this, task)
        return task
    }

    override fun createView(clientItem: String): ItemTask {
        return PixiTask(window, glSurfaceView, clientItem)
    }

    override fun doInit() {
        super.doInit()

        val idleWaitTask = ManualTask()
        // afterIdleWait continues the startup chain only when this task ends successfully.
        idleWaitTask.setOnFinishCallbackFun(::afterIdleWait)
        add(idleWaitTask)
        Clock.threadController().enqueue { deferredCompleteStage1(this, idleWaitTask) }
    }

    private fun afterIdleWait(event: TaskEvent) {
        if (!event.task.isSuccess()) return

        enableSound()
        hostLoadedTask = ManualTask()
        add(hostLoadedTask)

        // finishLoad is deferred until AppHost is ready, and isCancelled is checked again because
        // the preload may be cancelled while it waits.
        AppHost.whenReady(object : DeferredTask {
            override fun run() {
                if (isCancelled) return
                finishLoad()
            }
        })
    }


    private fun enableSound() {
        window.setModalOpen(true)
        val androidSoundManager = AndroidSoundManager(this.window.context, "sound")
        window.soundManager = androidSoundManager
    }

    /**
     * createGlSurface comes first because it initializes glSurfaceView, which createView reads;
     * hostLoadedTask is marked done only after onHostLoaded returns.
     */
    private fun finishLoad() {

        createGlSurface()

        showPostSplashAd()

        window.onHostLoaded()

        hostLoadedTask.done()
    }

    private fun showPostSplashAd() {
        if (window.loadingState == 1) {
            YoModel.ad.consentController
        }
        val licenseManager = YoModel.licenseManager
        // requestSplashAd needs a free or temporary-unlimited user, premium enabled, ads enabled
        // in preferences, no trial, no ad playing or paused, a mode other than EDIT_LANDSCAPE and
        // no restricted flag; any failing check skips both the menu setup and the ad load.
        val requestSplashAd = (licenseManager.isFree || YoModel.billingModel.isTemporaryUnlimitedUser()) && CoreModel.isPremiumEnabled() && AppPreferences.isAdsEnabled() && !licenseManager.isTrial && !AdsState.adPlaying && !AdsState.adsPaused && window.mode != AppWindow.Mode.EDIT_LANDSCAPE && !FeatureFlags.isRestricted()
        if (requestSplashAd && !FeatureFlags.isRestricted()) {
            window.initMenuController()
        }
        // The ad load is only considered at loadingState 1, and it is abandoned when ads cannot be
        // requested, remote config or options turn it off, the launch is not visible, or the
        // intent comes from a Firebase notification.
        if (requestSplashAd && window.loadingState == 1) {
            val ad = YoModel.ad
            ad.consentController
            // requireNotNull throws IllegalArgumentException if launchParams is null at this
            // point.
            val launchParams = requireNotNull(window.launchParams)
            if (!ad.canRequestAds || !YoModel.remoteConfig.toShowPostSplashInterstitial() || AppOptions.isPsiDisabled() || !launchParams.visible) {
                return
            }
            val intent = window.activity.intent
            if (IntentExtras.isFirebaseNotification(intent)) {
                return
            }
            if (TransferHelper.isConnected() && window.isPsiDisplayTimedOut()) {
                window.splashAdPending = true
                val loadTimeoutSec = YoModel.remoteConfig.getLongParameter("psi_load_timeout_sec")
                val task = NativeSplashAdLoadTask(
                    ad.nativeSplashOwner
                                                 )
                task.name = "psi"
                // The remote value is in seconds; e.g. 5 becomes a timeoutMs of 5000.
                task.timeoutMs = loadTimeoutSec * 1000L
                add(task, true)
            }
        }
    }

    private fun createGlSurface() {
        // A stored value other than -1 overrides width or height.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        val last = AdsState.lastAdType
        if (last != -1) {
            params.width = last
        }
        val pending = AdsState.pendingAdType
        if (pending != -1) {
            params.height = pending
        }
        glSurfaceView = SurfaceView(window)
        if (AdsState.debugEnabled) {
            p("MainPreloadTask: GL debug flags on")
            glSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR or GLSurfaceView.DEBUG_LOG_GL_CALLS)
        }
        window.container.addView(glSurfaceView, params)
        // The task is started and stored before the listener is registered, so a relayed event
        // finds it in surfaceCreatedTask.
        val task = ManualTask()
        task.name = "Surface Created"
        task.start()
        add(task)
        surfaceCreatedTask = task
        glSurfaceView.onSurfaceCreated.add(onSurfaceCreatedListener)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // isInitialized covers the case where finishLoad never ran, e.g. after a failed idle wait
        // or a cancel before AppHost was ready.
        if (this::glSurfaceView.isInitialized) {
            glSurfaceView.onSurfaceCreated.remove(onSurfaceCreatedListener)
        }
    }

    companion object {
        private fun resolveLocation(mainPreloadTask: MainPreloadTask, task: LoadTask) {
            // Requests permission only when onboarding is unseen and a request is possible; e.g.
            // unseen onboarding with requests allowed gives true, and either condition failing
            // gives false.
            val shouldRequestFirstPermission = getShouldRequestFirstPermission(AppPreferences.isLocationOnboardingSeen() , Assert.canRequestLocationPermission)
            if (shouldRequestFirstPermission) {
                mainPreloadTask.firstLocationPermissionTask = ManualTask()
                mainPreloadTask.firstLocationPermissionTask.name = "App.myFirstLocationPermissionTask"
                task.add(mainPreloadTask.firstLocationPermissionTask)
            }
            // When the permission task exists, it is added to the composite before the geolocation
            // task.
            task.add(mainPreloadTask.createGeoLocationTask(), false, "successive")

            if (shouldRequestFirstPermission) {
                mainPreloadTask.firstLocationPermissionTask.start()
                val permissions = LocationPermissions.getPermissions()
                p("MainPreloadTask: first location permission request")
                mainPreloadTask.setPermissionPending(true)
                mainPreloadTask.window.handlePermissionResult(
                    permissions,
                    object : ResultHandler() {
                        override fun handleResult(grantResults: IntArray) {
                            mainPreloadTask.setPermissionPending(false)
                            // The permission task is finished whatever grantResults hold, so a
                            // denial ends this step just as a grant does.
                            mainPreloadTask.firstLocationPermissionTask.done()
                        }
                    })
            }
        }

        private fun getShouldRequestFirstPermission(
            onboardingSeen: Boolean,
            canRequestLocationPermission: Boolean
        ): Boolean = !onboardingSeen && canRequestLocationPermission

        // The idle wait task completes only after three passes through the thread controller queue.
        private fun deferredCompleteStage1(
            preloadTask: MainPreloadTask,
            idleWaitTask: ManualTask
        ) {
            Clock.threadController().enqueue { deferredCompleteStage2(preloadTask, idleWaitTask) }
        }

        private fun deferredCompleteStage2(
            preloadTask: MainPreloadTask,
            idleWaitTask: ManualTask
        ) {
            Clock.threadController().enqueue { completeTask(preloadTask, idleWaitTask) }
        }

        private fun completeTask(
            preloadTask: MainPreloadTask,
            idleWaitTask: ManualTask
        ) {
            // If the preload was cancelled during the queued passes, the idle task is not marked
            // done here.
            if (!preloadTask.isCancelled) {
                idleWaitTask.done()
            }
        }
    }
}
