package location.onboarding

import android.content.Context
import androidx.fragment.app.Fragment
import app.background.AppHost
import app.location.GeoLocationRequestTask
import app.location.LocationInfo
import app.location.LocationInfoLoadTask
import app.location.LocationManager2
import app.location.LocationRepository
import app.menu2.YoActivity
import app.menu2.YoFragment
import app.permission2.ResultHandler
import app.util.Clock
import debug.Assert
import common.LocationPermissionHelper
import config.FeatureFlags
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskResult
import runtime.AppRuntime
import app.init.AppInitializer
import yo.activity.MainActivity

/**
 * Controller for managing location onboarding process.
 * Handles permission requests, geo-location detection, and IP location fallback.
 */
class LocationOnboardingController(
    private val activity: YoActivity
) {
    private val locationService: LocationManager2 = AppHost.model.locationManager
    private val context: Context = AppRuntime.instance.context

    var ipLocationInfo: LocationInfo? = null
        private set
    private var permissionRequested: Boolean = false
    private var geoLocationInfo: LocationInfo? = null
    private var ipLocationTask: Task2? = null
    private var geoLocationTask: GeoLocationRequestTask? = null
    private var started: Boolean = false
    private var finished: Boolean = false
    private var geoPermissionDenied: Boolean = false
    @JvmField
    val finishedState = EventDispatcher<Boolean>()

    /**
     * Starts the location onboarding process.
     * Initiates geo-location request if permissions are granted,
     * and starts IP-based location detection if needed.
     */
    fun start() {
        log("LocationOnboardingController", "start")
        Assert.isFalse(started, "Already started")
        AppInitializer.ensureInitialized()
        // Without geolocation support the geo route counts as denied from the start, so IP results
        // can finish or continue onboarding.
        if (FeatureFlags.isGeoLocationAvailable()) {
            if (hasLocationPermission()) {
                locationService.setGeoLocationOn(true)
                startGeoLocationDetection()
            }
        }
        else {
            geoPermissionDenied = true
        }
        // A cached IP location is used right away, and detection runs only when none is stored.
        val ipLocationInfo1 = locationService.ipLocationInfo
        if (ipLocationInfo1 == null) {
            startIpLocationDetection()
        } else {
            val locationId = checkNotNull(ipLocationInfo1.locationId)
            ipLocationInfo = LocationRepository.requireById(locationId)
        }
        // started is set last, so an IP result arriving during start() is posted to the main
        // thread instead of being handled mid-start.
        started = true
    }

    /**
     * Stops the location onboarding process.
     * Cancels all running location detection tasks and cleans up resources.
     */
    fun stop() {
        // Listeners are removed before cancelling, so a cancelled task never reaches finish or
        // dispatch.
        finishedState.removeAll()
        if (ipLocationTask != null) {
            val task = ipLocationTask
            task!!.cancel()
            task!!.onFinishSignal.removeAll()
        }
        cancelGeoLocationTask()
    }

    /**
     * Creates the explanation fragment for location permission request.
     */
    fun createExplanationFragment(): Fragment {
        return LocationPermissionFragment()
    }

    /**
     * Returns whether the onboarding process has finished.
     */
    fun isFinished(): Boolean {
        return finished
    }

    /**
     * Returns whether the onboarding process has started.
     */
    fun isStarted(): Boolean {
        return started
    }

    /**
     * Starts geo-location detection using GeoLocationRequestTask.
     */
    private fun startGeoLocationDetection() {
        log("LocationOnboardingController", "startGeoLocationDetection")
        Assert.assertNull(geoLocationTask, "GeoTask allready initialized")
        val geoWatcher = locationService.geoWatcher
        geoWatcher.resumeService()
        val geoLocationRequestTask = GeoLocationRequestTask(geoWatcher)
        // A cached fix is accepted and the request is limited to 5 seconds, keeping onboarding
        // from waiting long on GPS.
        geoLocationRequestTask.useCached = true
        geoLocationRequestTask.timeoutMillis = 5000L
        geoLocationRequestTask.onFinishSignal.add(object :
            ChangeListener<Any?> {
            private fun onFinish(taskResult: TaskResult) {
                onGeoLocationTaskFinished(geoLocationRequestTask)
                // The watcher is paused only after the result is handled, balancing resumeService
                // above.
                geoWatcher.pauseService()
            }

            override fun onEvent(value: Any?) {
                onFinish(value as TaskResult)
            }
        })
        geoLocationTask = geoLocationRequestTask
        // The task is started later through the thread queue, not synchronously here
        Clock.mainThread().post { geoLocationRequestTask.start() }
    }

    /**
     * Starts IP-based location detection.
     */
    private fun startIpLocationDetection() {
        log("LocationOnboardingController", "startIpLocationDetection")
        val startIpDetect = locationService.startIpDetect()
        startIpDetect.onFinishSignal.add(object : ChangeListener<Any?> {
            private fun onFinish(taskResult: TaskResult) {
                if (!isStarted()) {
                    Clock.mainThread()
                        .post { onIpLocationTaskFinished(startIpDetect) }
                } else {
                    onIpLocationTaskFinished(startIpDetect)
                }
            }

            override fun onEvent(value: Any?) {
                onFinish(value as TaskResult)
            }
        })
        ipLocationTask = startIpDetect
    }

    /**
     * Cancels the current geo-location detection task if it exists.
     */
    private fun cancelGeoLocationTask() {
        val geoLocationRequestTask = geoLocationTask
        if (geoLocationRequestTask != null) {
            log("LocationOnboardingController", "cancelGeoLocationTask")
            geoLocationRequestTask.cancel()
            geoLocationRequestTask.onFinishSignal.removeAll()
            geoLocationTask = null
        }
    }

    /**
     * Continues the onboarding process with IP-based location.
     * Shows confirmation dialog if IP location is available.
     */
    private fun continueWithIpLocation() {
        log("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoLocationTask()
        // The confirmation fragment needs MainActivity; on other activities the flow falls through
        // to the task state.
        if (ipLocationInfo != null && (activity is MainActivity)) {
            showConfirmationFragment()
            return
        }
        val task = ipLocationTask
        if (task == null) {
            return
        }
        // A finished IP task with no location ends onboarding, while a running one shows loading
        // until its result comes back.
        if (task!!.isFinished) {
            finish()
        } else {
            showLoadingFragment()
        }
    }

    /**
     * Internal handler for when ip location task finished.
     */
    private fun onIpLocationTaskFinished(task: LocationInfoLoadTask) {
        log("LocationOnboardingController", "onIpLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess()}")
        // Cancelled tasks are ignored, so stop() never leads to finish().
        if (task.isCancelled) return

        if (!task.isSuccess() || task.locationInfo == null) {
            finishIfNoGeoLocation()
            return
        }

        val locationInfo = task.locationInfo ?: return
        ipLocationInfo = locationInfo
        log("LocationOnboardingController", "onIpLocationDetected: ${locationInfo.id}")
        continueIfGeoDenied()
    }

    /**
     * Internal handler for when geo location task finished.
     */
    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        // Any finished geo request counts as denied, so later IP results can proceed through
        // continueIfGeoDenied.
        geoLocationTask = null
        geoPermissionDenied = true
        log("LocationOnboardingController", "onGeoLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess()}")
        if (task.isCancelled) return

        if (!task.isSuccess()) {
            continueWithIpLocation()
            return
        }

        // A successful geo task is expected to carry a location, so null throws.
        val locationInfo = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        geoLocationInfo = locationInfo
        log("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=${locationInfo.id}")
        locationService.applyInfo(locationInfo)
        locationService.dispatch()
        finish()
    }

    /**
     * Marks the onboarding process as finished and notifies listeners.
     */
    private fun finish() {
        finished = true
        finishedState.dispatch(true)
    }

    /**
     * Finishes the onboarding process if no geo-location is available.
     */
    private fun finishIfNoGeoLocation() {
        // Finishing waits until geo has failed or been refused and produced nothing; otherwise the
        // geo result decides.
        if (geoPermissionDenied && geoLocationInfo == null) {
            finish()
        }
    }

    /**
     * Continues with IP location if geo permission is denied and no geo-location is available.
     */
    private fun continueIfGeoDenied() {
        if (geoPermissionDenied && geoLocationInfo == null) {
            continueWithIpLocation()
        }
    }

    /**
     * Checks if location permission is granted.
     */
    private fun hasLocationPermission(): Boolean {
        return LocationPermissionHelper.hasPermission()
    }

    /**
     * Handles explanation dismissal and initiates permission request.
     */
    fun onExplanationNext() {
        log("LocationOnboardingController", "onExplanationNext")
        // Repeated presses during a pending request are ignored until the result handler clears
        // the flag.
        if (permissionRequested) return
        
        permissionRequested = true
        requestGeoLocationPermission()
    }

    /**
     * Requests geo-location permission from the activity.
     */
    private fun requestGeoLocationPermission() {
        val mainActivity = activity as MainActivity
        val handler =
            object : ResultHandler() {
                override fun handleResult(grantResults: IntArray) {
                    permissionRequested = false
                    // An empty result, as from a cancelled dialog, only clears the flag and leaves
                    // the flow waiting.
                    if (grantResults.size == 0) return
                    onGeoLocationPermissionResult(grantResults)
                }
            }
        // 22 is the request code that sends the result back to this handler.
        mainActivity.getPermissionsHelper().requestWithCallback(22, LocationPermissionHelper.getPermissions(), handler)
    }

    /**
     * Handles the result of geo-location permission request.
     */
    fun onGeoLocationPermissionResult(grantResults: IntArray) {
        log("LocationOnboardingController", "onGeoLocationPermissionResult: result=${grantResults.joinToString(", ")}")
        if (!LocationPermissionHelper.isGranted(grantResults)) {
            onGeoLocationPermissionDenied()
            return
        }
        // Loading is shown before detection starts, so the screen covers the up to 5 second wait.
        showLoadingFragment()
        locationService.setGeoLocationOn(true)
        locationService.dispatch()
        startGeoLocationDetection()
    }

    /**
     * Handles the case when geo-location permission is denied.
     */
    private fun onGeoLocationPermissionDenied() {
        log("LocationOnboardingController", "onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    /**
     * Handles back button press during onboarding.
     * @return true if the back press was handled
     */
    fun onBackPressed(): Boolean {
        // Back is not consumed before start or after finish, so normal navigation applies.
        if (!started || finished) return false
        
        // The current fragment must be a YoFragment, otherwise the cast throws.
        val currentFragment = activity.getCurrentFragment() as YoFragment
        log("LocationOnboardingController", "onBackPressed: ${currentFragment.logTag}")
        
        when {
            currentFragment is LocationPermissionFragment -> onExplanationNext()
            currentFragment is ConfirmationFragment -> onConfirmationNo()
            currentFragment is LoadingFragment -> {
                if (ipLocationInfo != null) {
                    continueWithIpLocation()
                } else {
                    finish()
                }
            }
        }
        return true
    }

    /**
     * Shows the onboarding fragment in the activity.
     */
    private fun showOnboardingFragment(fragment: YoFragment) {
        log("LocationOnboardingController", "showOnboardingFragment: ${fragment.logTag}")
        activity.showFragment(fragment)
    }

    /**
     * Shows the loading fragment.
     */
    private fun showLoadingFragment() {
        showOnboardingFragment(LoadingFragment())
    }

    /**
     * Shows the confirmation fragment.
     */
    private fun showConfirmationFragment() {
        showOnboardingFragment(ConfirmationFragment())
    }

    /**
     * Handles user's "No" response in confirmation dialog.
     */
    fun onConfirmationNo() {
        log("LocationOnboardingController", "onConfirmationNoK")
        finish()
    }

    /**
     * Handles user's "Yes" response in confirmation dialog.
     */
    fun onConfirmationOk() {
        log("LocationOnboardingController", "onConfirmationOk")
        val ipLocationInfo1 = ipLocationInfo
        if (ipLocationInfo1 != null) {
            // Accepting the IP location turns geolocation off, so the chosen IP location is the
            // one applied.
            locationService.setGeoLocationOn(false)
            locationService.applyInfo(ipLocationInfo1)
            locationService.dispatch()
        }
        finish()
    }

    companion object
}
