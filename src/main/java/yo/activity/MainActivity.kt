/*
 * Main activity: it decides before creation whether to go on or relaunch itself as a fresh task,
 * sets up an edge-to-edge window, counts sessions and, for alarm launches, keeps the screen on
 * with a wake lock. `onPreCreate` sets `isRedirecting` before `createInitialFragment` reads it,
 * and a redirecting instance gets no fragment. The first fragment is the TV root, a location
 * onboarding explanation or MainFragment. The onboarding's finished event swaps to MainFragment
 * and stops the controller. Lifecycle, key and configuration callbacks go to event dispatchers and
 * to the current BaseAlarmFragment. A process-wide instance counter lets the last destroyed
 * instance release the shared wake lock.
 */
package yo.activity

import menus.MenuResources
import wakelock.WakeLockController
import debug.Assert
import config.FeatureFlags
import app.location.LocationManager2
import analytics.Analytics
import report.ErrorReporter
import config.FeatureFlags as PlatformFlags
import app.background.AppHost
import a2.DeviceFlags
import logging.Logger
import app.input.AndroidKeyEvent
import location.onboarding.LocationOnboardingController
import app.menu2.YoActivity
import app.navigation.BaseAlarmFragment
import app.navigation.ConfigurationChangeEvent
import app.navigation.MainFragment
import app.navigation.WindowUtils
import app.store.CoreModel
import app.ui.intent.IntentHelper
import app.ui.intent.supportsFeature
import app.util.AdsState
import screen.BrowserHelper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import rs.core.MpLogger
import rs.core.p
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import permissions.PermissionUiController
import yo.app.R
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.tv.TvRootFragment

class MainActivity : YoActivity(AppHost.readinessChecker, R.id.dock) {
    /**
     * Listeners get each configuration change after the superclass has handled it.
     */
    var configurationEvents: EventDispatcher<ConfigurationChangeEvent> = EventDispatcher<ConfigurationChangeEvent>()
    private val pauseEvents = EventDispatcher<Any?>()
    private val resumeEvents = EventDispatcher<Any?>()
    var keyEvents: EventDispatcher<AndroidKeyEvent> = EventDispatcher<AndroidKeyEvent>()
    /**
     * Starts true, so the first onResume flips it and dispatches a resume event.
     */
    private var isPaused = true
    /**
     * Set when this instance finishes itself to relaunch as a new task; it then creates no
     * fragment and leaves isFreshLaunch alone on destroy.
     */
    private var isRedirecting = false
    private val wakeLock = WakeLockController
    private var onboarding: LocationOnboardingController? = null
    private val permissionsHelper = PermissionUiController(this)
    /**
     * Once set, mainPage returns null, so late callbacks do not reach the fragment.
     */
    private var isDestroyed = false

    init {
        immersiveEnabled = false
    }

    /**
     * A current fragment of another type makes the cast throw ClassCastException, so the callers
     * below check the type first.
     */
    private val mainPage: BaseAlarmFragment? get() {
        if (isDestroyed) return null
        return getCurrentFragment() as BaseAlarmFragment?
    }

    override fun onPreCreate(savedInstanceState: Bundle?) {
        if (DeviceFlags.isTv) {
            setTheme(R.style.YoTvTheme)
        }

        // This call runs before the window setup and the task-root check.
        processIntent(intent)
        if (supportsFeature()) {
            // Edge-to-edge layout. Below Android 11 it also uses the older system UI flags, adding
            // immersive mode when CoreModel asks for it.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                if (CoreModel.useImmersiveMode) {
                    getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() or View.SYSTEM_UI_FLAG_IMMERSIVE)
                }
            }
            getWindow().setStatusBarColor(Color.TRANSPARENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowUtils.setLayoutInDisplayCutoutMode(getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            }
        }
        // True only when the launching intent carries the alarm-triggered action.
        var fromAlarm = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == getIntent().getAction()
        var isTaskRoot = isTaskRoot()
        // A non-root instance not started by an alarm finishes and starts a new MainActivity that
        // clears the task and carries a copy of this intent. Read permission on the data URI is
        // granted first, and a failure there is only reported.
        if (!isTaskRoot) {
            if (!fromAlarm) {
                isRedirecting = true
                p("MainActivity.doBeforeCreate(): + " + getIntent())
                p("MainActivity.doBeforeCreate(): finishing ... ")
                val uri = getIntent().getData()
                if (uri != null) {
                    try {
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (x: Exception) {
                        x.printStackTrace()
                        ErrorReporter.reportError(x)
                    }
                }

                finish()
                val redirectIntent = Intent(this, MainActivity::class.java)
                redirectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val activityIntent = this.getIntent()
                IntentHelper.copyIntent(activityIntent, redirectIntent)
                startActivity(redirectIntent)
            }
        } else {
            // Only a task-root launch marks the launch as not fresh and counts a session.
            isFreshLaunch = false
            // The main activity's session starts: the guides and prompts that wait for sessions count it.
            AppPreferences.setActivitySessionCount(AppPreferences.getActivitySessionCount() + 1)
            if (fromAlarm) {
                // An alarm launch at the task root wakes the screen over the lock screen and takes
                // the wake lock.
                keepScreenOn()
            }
        }
    }

    override fun initHost(savedInstanceState: Bundle?) {
        setContentView(R.layout.main_activity)
        // The log shows the count before this instance is added.
        Logger.log("MainActivity", "doCreate: ourInstanceCounter=${ourInstanceCounter}")
        ourInstanceCounter++
        if (MpLogger.rd) {
            // This debug extra is read only when MpLogger.rd is set; it marks ads as purchased and
            // turns logging on.
            val isDevDcEnabled = intent.getBooleanExtra("DEV_DC_ENABLED", false)
            if (isDevDcEnabled) {
                p("MainActivity", "doCreate: DEV_DC_ENABLED!")
                AdsState.purchased = true
                Logger.enabled = true
            }
        }
    }

    private fun processIntent(intent: Intent) {}

    override fun createInitialFragment(savedInstanceState: Bundle?): Fragment? {
        // A redirecting instance is already finishing, so no fragment is built for it.
        if (isRedirecting) return null
        var fragment = createStartFragment()
        p("MainActivity", "doCreateFragment: ${fragment}")
        return fragment
    }

    override fun onHostDestroying() {
        p("MainActivity", "doDestroy: ourInstanceCounter=${ourInstanceCounter}")
        // When the last instance goes while the wake lock is still held, the leak is thrown if a
        // banner was shown and only reported otherwise; it is then released.
        ourInstanceCounter--
        if (ourInstanceCounter == 0 && wakeLock.isHeld) {
            if (AdsState.bannerShown) {
                throw IllegalStateException("Wake lock NOT released")
            } else {
                ErrorReporter.reportError(IllegalStateException("Wake lock NOT released"))
            }
        }
        if (ourInstanceCounter == 0 && wakeLock.isHeld) wakeLock.release()

        isDestroyed = true
        if (!isRedirecting) {
            // Resetting to true lets the next launch count as fresh, unless this instance was only
            // redirecting.
            isFreshLaunch = true
        }

        // Stops any onboarding still running so its controller does not outlive the activity.
        releaseOnboarding()
    }

    /**
     * Each step here is undone by releaseAlarmWakeLock.
     */
    fun keepScreenOn() {
        BrowserHelper.showOverLockScreen(this)
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        BrowserHelper.turnScreenOn(this)
        BrowserHelper.dismissKeyguard(this)
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.acquire()
    }

    private fun createStartFragment(): Fragment {
        if (DeviceFlags.isTv) {
            return TvRootFragment()
        }
        var model = YoModel
        val locationManager: LocationManager2 = model.locationManager
        // Any one of these means no onboarding: already seen, the feature flag on, onboarding not
        // allowed, the remote-config switch off, or a fixed home already chosen.
        val isRedButton = AppPreferences.isLocationOnboardingSeen() || FeatureFlags.isEnabled || !PlatformFlags.isOnboardingAllowed() || !model.remoteConfig.getBoolean("location_onboarding") || locationManager.fixedHomeId != null
        // This analytics event depends only on having no fixed home and a downloaded remote
        // config, not on whether onboarding is shown.
        if (!locationManager.hasFixedHome() && model.remoteConfig.wasDownloaded) {
            Analytics.logEvent("onboarding_perms_rcd", null)
        }

        var needLocationOnboarding = !isRedButton
        if (needLocationOnboarding) {
            val lo = LocationOnboardingController(this)
            // A new controller must not have started yet.
            Assert.isTrue(!lo.isStarted(), "Already started")
            // The finished value is cast to Boolean; finished and cancelled both lead to the home
            // screen and release the controller.
            lo.finishedState.add(object : ChangeListener<Any?> {
                override fun onEvent(value: Any?) {
                    onFinished(value as Boolean)
                }

                fun onFinished(isCancelled: Boolean) {
                    showHome()
                    releaseOnboarding()
                }
            })
            val fragment = lo.createExplanationFragment()
            onboarding = lo
            // The seen flag is stored before start, so later launches skip onboarding even if this
            // one is left unfinished.
            AppPreferences.setLocationOnboardingSeen(true)
            lo.start()
            return fragment
        }
        return MainFragment()
    }

    /**
     * Can be called more than once: it does nothing when no onboarding is held.
     */
    private fun releaseOnboarding() {
        val lo = onboarding
        lo?.stop()
        onboarding = null
    }

    private fun showHome() {
        setCurrentFragment(MainFragment())
    }

    fun getOnboarding(): LocationOnboardingController? {
        return onboarding
    }

    fun getPermissionsHelper(): PermissionUiController {
        return permissionsHelper
    }

    /**
     * While paused the activity just finishes; otherwise it takes the default back handling.
     */
    fun finishOrBack() {
        if (isPaused) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    fun isWakeLockHeld(): Boolean {
        return wakeLock.isHeld
    }

    fun isPaused(): Boolean {
        return isPaused
    }

    /**
     * Takes back every step of keepScreenOn and releases the wake lock.
     */
    fun releaseAlarmWakeLock() {
        p("$this.releaseAlarmWakeLock()")
        BrowserHelper.hideOverLockScreen(this)
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        BrowserHelper.turnScreenOff(this)
        BrowserHelper.restoreKeyguard(this)
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        p("MainActivity.onActivityResult(), requestCode=" + requestCode)
    }

    override fun onBackPressed() {
        val onboarding = this.onboarding
        // Active onboarding gets the first chance to consume back.
        if (onboarding != null && onboarding.onBackPressed()) {
            return
        }
        val currentFragment = getCurrentFragment()
        if (currentFragment == null) return
        if (currentFragment is MainFragment) {
            var mainPage = this.mainPage
            // On MainFragment, a true canExit() ends handling here and the activity stays.
            if (mainPage != null && mainPage.canExit()) {
                return
            }
        }

        finishOrBack()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationEvents.dispatch(ConfigurationChangeEvent(newConfig))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(MenuResources.mainMenu, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Listeners are notified but cannot consume the key; it always goes on to the superclass.
        keyEvents.dispatch(AndroidKeyEvent(event, event.getDownTime()))
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent reaches the alarm page only while it is the current fragment and still
        // attached to an activity.
        if (getCurrentFragment() != null && getCurrentFragment() is BaseAlarmFragment) {
            val fragment = mainPage
            if (fragment != null && fragment.getActivity() != null) {
                this.mainPage?.handleIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The flag is set before dispatching, so pause listeners already see the paused state.
        isPaused = true
        pauseEvents.dispatch(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (getCurrentFragment() != null && getCurrentFragment() is BaseAlarmFragment) {
            // Called on every post-resume while an alarm page is current.
            mainPage?.onFinishRequested()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Requests with a callback registered in the helper are handled there; all others go to
        // the default handling.
        if (permissionsHelper.hasCallback(requestCode)) {
            permissionsHelper.handlePermissionsResult(requestCode, permissions, grantResults)
            return
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        p("MainActivity.onRestart()")
    }

    override fun onResume() {
        try {
            super.onResume()
            // The check makes the resume event fire once per pause rather than on every onResume.
            if (isPaused) {
                isPaused = false
                resumeEvents.dispatch(null)
            }
        } catch (e: NoSuchMethodError) {
            // unexpected crash while auto-testing by Play Store
            ErrorReporter.reportMessage("Unexptected crash while auto-testing by Play Store")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Window focus is passed on to the alarm page as its alarm state.
        if (getCurrentFragment() is BaseAlarmFragment) {
            var page = this.mainPage
            page?.onAlarmStateChanged(hasFocus)
        }
    }

    companion object {
        /**
         * Runs once per process, when the class is first loaded.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Set false by a task-root onPreCreate and true again when a non-redirecting instance is
         * destroyed.
         */
        private var isFreshLaunch = true

        /**
         * Shared by all instances: raised in initHost and lowered in onHostDestroying, so zero
         * means no live MainActivity.
         */
        private var ourInstanceCounter = 0
    }
}
