/*
 * Hosts a GL-rendered TV scene inside a Fragment and wires Android lifecycle, keys, dialogs and
 * activity results to it. On the success path, onCreateView builds a TvFragmentHost, attaches
 * three callbacks to its pauseEvent, hostLoadedEvent and locationEvent, and starts the preload
 * task. Those events then drive setupScreen, initialize and startTvPresentation in turn. Keys are
 * captured on the main thread and replayed on the GL thread, where the swipe controller's edge
 * state picks between navigation and stage handling. Work that hops between the GL and main
 * threads re-checks destroyed, and landscape organizer results come back under request code 2.
 */
package yo.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.ui.control.FocusGroup
import app.ui.dialog.UninstallDialog as FreeVersionDialog
import app.ui.dialog.IncompatibleDialog as NativeUpdateDialog
import app.startup.AndroidWindow as GlWindow
import app.background.AppHost
import app.input.AndroidKeyEvent
import util.json.JsonUtils
import i18n.Localizer
import app.location.LocationIdHolder
import app.location.LocationRepository
import app.navigation.BackStackController
import app.navigation.IntentInput
import org.json.JSONException
import org.json.JSONObject
import app.permission2.ResultHandler
import permissions.PermissionUiController
import debug.Assert
import report.ErrorReporter
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher2
import rs.core.log
import rs.core.thread.ThreadManager
import runtime.AppRuntime
import a2.DeviceFlags
import logging.Logger
import app.devtools.TabletScreenController as TvScreen
import app.store.CoreModel
import app.store.Edition
import app.view.TvFragmentHost
import app.util.AdsState
import app.util.Clock
import app.util.DeferredTask
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.core.options.AppOptions
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions
import yo.tv.landscapes.TvLandscapeOrganizerActivity
import rs.core.event.SignalListener

class TvFragment : Fragment() {
    /**
     * Assigned only on the success path of onCreateView, so the lifecycle callbacks test
     * ::win.isInitialized before touching it.
     */
    private lateinit var win: TvFragmentHost
    private lateinit var permissionUiController: PermissionUiController
    private lateinit var splashView: View
    /**
     * Set first in onDestroy; tasks already posted to the GL or main thread check it and do
     * nothing.
     */
    private var destroyed = false
    /**
     * Starts at 0, so the first onConfigurationChanged that reports a defined orientation always
     * counts as a change.
     */
    private var orientation = 0
    /**
     * Stays false until activateScreen runs on the GL thread; until then handleKeyEvent drops
     * every key.
     */
    private var inputEnabled = false
    /**
     * Set in initialize so that onDestroy removes the two options listeners only if they were
     * added.
     */
    private var optionsSubscribed = false
    private var started = false

    lateinit var backStackController: BackStackController
        private set

    /**
     * Kept so that onDestroy can detach onBackCallback from the same focus group it was added to.
     */
    private var sceneSubscription: FocusGroup? = null
    var eventDispatcher = EventDispatcher2()
        private set

    /**
     * Starts true and is copied from the hosting activity in onCreate; onPause and onResume flip
     * it, and updateVolume outputs 0 while it is true.
     */
    private var muted = true

    /**
     * Fired by the host's pauseEvent; it hides the splash and installs the key listener.
     */
    private val onReadyCallback = SignalListener { setupScreen() }

    private val onSetupCallback = SignalListener { initialize() }

    /**
     * Any change to YoModel options re-applies the keep-screen-on flag, whichever option changed.
     */
    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            applyKeepScreenOn()
        }
    }

    // The TV settings' "Disable screensaver" step is an AppOptions change, on whichever thread wrote it.
    private val screensaverListener = ChangeListener<String> { name ->
        if (name == "screensaverDisabled") ThreadManager.getMainThread().post { if (!destroyed) applyKeepScreenOn() }
    }

    // the preload's end is heard on the GL thread; the presentation touches the views
    private val onPresentationCallback = SignalListener { ThreadManager.getMainThread().post { startTvPresentation() } }

    /**
     * Fired when the focus group reaches its edge; navigation is posted to the main thread because
     * it touches the parent fragment.
     */
    private val onBackCallback = SignalListener {
        ThreadManager.getMainThread().post {
            rootFragment.showCurrentLocation()
        }
    }

    // The key is handled on the GL thread; left and back keys are consumed right away
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        val androidEvent = KeyEvent(event)
        val time = Clock.now()
        win.glThreadController.post {
            handleKeyEvent(androidEvent, time)
        }
        // Returning true stops the view system from acting on left and back as well; the GL
        // handler alone decides whether back calls onBackPressed. Other keys keep their default
        // dispatch.
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window from AppOptions.keepScreenOn().
     * This needs the main thread and an attached activity, because requireActivity throws
     * otherwise.
     */
    private fun applyKeepScreenOn() {
        val generalOptions = AppOptions
        val keepScreenOn = generalOptions.keepScreenOn()
        val store = CoreModel.store
        val isSberDevice = CoreModel.instance.isSberStore()
        log("GeneralOptions.keepScreenOn=" + keepScreenOn + ", store=" + store + ", YoCoreModel.isSberDevice=" + isSberDevice)
        if (generalOptions.keepScreenOn()) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * The flag is set through a main-thread post and is skipped once the fragment is destroyed.
     */
    private fun markStarted() {
        if (destroyed) return
        ThreadManager.getMainThread().post {
            started = true
        }
    }

    /**
     * The data string must be a JSON object with a "geoname_id" field. The literal "error" and
     * malformed JSON are ignored, and a missing data string throws from checkNotNull.
     */
    private fun handleViewIntent(intent: Intent) {
        val dataString = checkNotNull(intent.dataString)
        if ("error" == dataString) {
            return
        }
        val locationId = try {
            JsonUtils.getString(JSONObject(dataString), "geoname_id")
        } catch (e: JSONException) {
            Logger.error(e)
            null
        }
        if (locationId == null) {
            return
        }

        // Selection runs on the GL thread and is skipped when the id already matches the current
        // location. For example, an incoming id equal to currentInfo.id causes no reselect.
        win.glThreadController.postTask(object : DeferredTask {
            override fun run() {
                if (destroyed) return
                val currentInfo = win.getWindowModel().model.currentInfo
                if (currentInfo?.id != locationId) {
                    win.atomicSelectLocation(locationId, false)
                }
            }
        })
    }

    /**
     * Runs on hostLoadedEvent: sets the initial volume and screen flag, then subscribes to both
     * option sources.
     */
    private fun initialize() {
        optionsSubscribed = true
        updateVolume()
        applyKeepScreenOn()
        YoModel.options.onChange.addListener(optionsListener)
        AppOptions.onChange.add(screensaverListener)
    }

    /**
     * Ends the location step: reached directly when there is no IP location, or when the
     * confirmation dialog closes without "Yes".
     */
    private fun finishSetup() {
        win.requestShowAd()
    }

    /**
     * The focus-group subscription is made on the GL thread because the stage belongs to it;
     * markStarted then records the start on the main thread.
     */
    private fun setupScreen() {
        splashView.setVisibility(View.GONE)
        win.glView2.glSurfaceView.setOnKeyListener(this.keyListener)
        win.glThreadController.post {
            val focusGroup = win.glView2.stage.buffers.listener2
            focusGroup.getOnEdge().addListener(onBackCallback)
            sceneSubscription = focusGroup
        }
        markStarted()
    }

    /**
     * An IP-derived location is offered for confirmation; without one, setup finishes at once.
     */
    private fun checkLocation() {
        val holder = YoModel.locationManager.ipLocationInfo
        if (holder != null) {
            showLocationDialog(holder)
        } else {
            finishSetup()
        }
    }

    private fun showLocationDialog(localeInfoHolder: LocationIdHolder) {
        // Throws if the holder carries no id or the repository has no entry for it.
        val location = checkNotNull(localeInfoHolder.locationId)
        val locationInfo = LocationRepository.requireById(location)
        val alertDialog = AlertDialog.Builder(requireActivity())
        val title = locationInfo.getName()
        alertDialog.setMessage(Localizer.localize("Is this your location?"))
        alertDialog.setTitle(title)
        // Android runs a button's click listener before the dialog's dismiss listener. So "Yes"
        // sets this in time, and only "No", back or an outside dismissal call finishSetup.
        var isApplied = false
        alertDialog.setOnDismissListener {
            if (!isApplied) {
                finishSetup()
            }
        }
        alertDialog.setNegativeButton(Localizer.localize("No")) { _, _ -> }
        alertDialog.setPositiveButton(Localizer.localize("Yes")) { _, _ ->
            isApplied = true
            val locationManager = YoModel.locationManager
            // Geolocation is switched off before the IP location is applied. The info is applied
            // before dispatch so that listeners see the new location.
            locationManager.setGeoLocationOn(false)
            locationManager.applyInfo(locationInfo)
            locationManager.dispatch()
        }
        val dialog = alertDialog.create()
        // The -1 is DialogInterface.BUTTON_POSITIVE; focusing "Yes" on show lets a D-pad remote
        // confirm at once.
        dialog.setOnShowListener {
            val button = dialog.getButton(-1)
            button.setFocusable(true)
            button.setFocusableInTouchMode(true)
            button.requestFocus()
        }
        dialog.show()
    }

    /**
     * Runs on the GL thread. Input is enabled even when loadingState is 2 and the rest is skipped.
     * Otherwise exactly one control is enabled: the highlighted cloud panel in auto mode, else the
     * egg button if present, else the info flow view.
     */
    private fun activateScreen() {
        if (destroyed) return
        inputEnabled = true
        if (win.loadingState == 2) return
        val screen = win.glView2.screen as TvScreen
        if (win.getWindowModel().model.isAuto) {
            val panel = checkNotNull(screen.cloudPanel)
            panel.highlight()
            panel.isEnabled = true
            // handleScreenEvent later unhighlights the panel once the model leaves auto mode.
            win.getWindowModel().model.eventBus.addListener(::handleScreenEvent)
            return
        }
        val eggButton = screen.eggButton
        if (eggButton != null) {
            eggButton.isEnabled = true
            return
        }
        screen.infoFlowController.view.isEnabled = true
    }

    /**
     * When no ad is playing and the moment is not live, back first returns to live time and stops
     * there. For example, from a later forecast hour the first back goes live and a second back
     * exits through the activity.
     */
    private fun handleBackKey() {
        val forecast = win.getMomentController().moment
        if (!AdsState.adPlaying && !forecast.isLive()) {
            win.getMomentController().goLive()
            return
        }
        ThreadManager.getMainThread().post {
            if (!destroyed) {
                requireActivity().onBackPressed()
            }
        }
    }

    /**
     * Runs on the GL thread in this order: the input gate, then the edge case, then the stage,
     * then the fallback keys for unhandled key-downs.
     */
    private fun handleKeyEvent(event: KeyEvent, ms: Long) {
        val keyCode = event.keyCode
        val stage = win.glView2.stage
        if (!this.inputEnabled) {
            return
        }
        // At the edge the stage never sees the key, including key-ups. Back goes to handleBackKey,
        // left shows the current location, and any other key-down scrolls to page 0.
        if (isAtEdge()) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBackKey()
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    AppRuntime.instance.getMainThreadController().enqueue {
                        rootFragment.showCurrentLocation()
                    }
                } else {
                    win.glView2.screen.hud.swipeController.scrollToPage(0)
                }
            }
            return
        }
        val androidEvent = AndroidKeyEvent(event, ms)
        // Key-ups the stage does not consume end here; only key-downs reach the fallback.
        if (stage.handleEvent(androidEvent, ms)) {
            return
        }
        if (event.action != KeyEvent.ACTION_DOWN) {
            return
        }
        // Centre, enter, button A and right thumb scroll to page 1; of the remaining unhandled
        // key-downs only back has an effect.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_BUTTON_A && keyCode != KeyEvent.KEYCODE_BUTTON_THUMBR) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                handleBackKey()
            }
        } else {
            win.glView2.screen.hud.swipeController.scrollToPage(1)
        }
    }

    /**
     * True when settled on page 1 (velocity exactly 0) or while moving with negative velocity. For
     * example, index 1 with velocity 0 gives true, index 0 with velocity 0 gives false, and
     * velocity -0.5 gives true on any page.
     */
    private fun isAtEdge(): Boolean {
        val scrollPanel = win.glView2.screen.hud.swipeController
        val pageIndex = scrollPanel.getTopIndex()
        val velocity = scrollPanel.getVelocity()
        return (pageIndex == 1 && velocity == 0.0f) || velocity < 0.0f
    }

    // Shows the cloud panel once the location selector leaves auto mode
    private fun handleScreenEvent(event: Event) {
        val selector = win.getWindowModel().model
        if (selector.isAuto) {
            return
        }
        val screen = win.glView2.screen as TvScreen
        val panel = checkNotNull(screen.cloudPanel)
        panel.unhighlight()
        // Removing itself here means later events on the bus do not repeat the unhighlight.
        selector.eventBus.removeListener(::handleScreenEvent)
        screen.infoFlowController.view.isEnabled = true
    }

    /**
     * Only request code 2, the code both organizer launchers use, is handled, and resultCode is
     * not checked. Before the host is preloaded, the work waits for the first locationEvent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val runnable = Runnable {
            if (requestCode == 2) {
                handleLandscapeSelection(intent)
                // refreshScreen is the counterpart of prepareWindow, which both launchers call
                // before starting the organizer.
                if (win.getNativeWindowCounter() != 0) {
                    refreshScreen()
                }
            }
        }
        if (win.isPreloaded()) {
            runnable.run()
        } else {
            win.locationEvent.addOnce { runnable.run() }
        }
    }

    /**
     * Does nothing for a null intent or a missing "selectedLandscapeId" extra.
     */
    fun handleLandscapeSelection(intent: Intent?) {
        if (intent == null) return
        val landscapeId = intent.getStringExtra("selectedLandscapeId")
        if (landscapeId == null) {
            return
        }
        AppOptions.setLandscapeChosen(true)
        // An indexOf of 0 means the id starts with the prefix; only such ids are added to the
        // landscape store.
        if (landscapeId.indexOf("com.yowindow.") == 0) {
            AppOptions.landscapeStore().add(landscapeId)
        }
        val selector = requireWindow().getWindowModel().model
        val locationManager = selector.locationManager
        val locationInfo = LocationRepository.requireById(locationManager.requireLocationId(selector.requireMainInfo().id))
        // For the home location the landscape is stored on the gps locator, otherwise on the
        // location info. Either way the info is applied, notified and dispatched before the
        // GL-thread selection.
        if (selector.isHome) {
            locationManager.gpsLocator.landscape = landscapeId
        } else {
            locationInfo.setLandscapeId(landscapeId)
        }
        locationInfo.apply()
        locationManager.notifyChanged()
        locationManager.dispatch()
        win.glThreadController.postTask(object : DeferredTask {
            override fun run() {
                if (win.isDestroyed()) return
                win.glAtomicSelectLandscape(landscapeId, false)
            }
        })
    }

    /**
     * Both organizer launchers pass the same extras and differ only in the target activity; the
     * result returns through onActivityResult with code 2.
     */
    fun openTvLandscapeOrganizer(str: String?) {
        val intent = Intent(getActivity(), TvLandscapeOrganizerActivity::class.java)
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", str)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        prepareWindow()
        startActivityForResult(intent, 2)
    }

    fun openLandscapeOrganizer(str: String?) {
        val intent = Intent()
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", str)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        intent.setClass(requireActivity(), LandscapeOrganizerActivity::class.java)
        prepareWindow()
        startActivityForResult(intent, 2)
    }

    /**
     * Public entry into the same confirm-or-finish location step used at startup.
     */
    fun requestLocation() {
        checkLocation()
    }

    /**
     * The volume is scaled by 0.2, so 0.5 becomes 0.1 and 1.0 becomes 0.2; while muted the output
     * is 0 whatever the option.
     */
    fun updateVolume() {
        var f = SoundOptions.volume * 0.2f
        if (this.muted) {
            f = 0.0f
        }
        win.soundManager.setVolume(f)
    }

    /**
     * Runs on the main thread through onPresentationCallback. When the free-version dialog is
     * shown, the method returns before activateScreen is posted, so inputEnabled stays false and
     * keys are ignored.
     */
    fun startTvPresentation() {
        if (destroyed) return
        val view = win.glView2.glSurfaceView
        view.setFocusable(true)
        view.setFocusableInTouchMode(true)
        if (CoreModel.instance.getEdition() == Edition.UNLIMITED && !AdsState.debugEnabled) {
            if (Assert.isInstalled(requireActivity(), "yo.app.free") && AppOptions.isFreeVersionEnabled()) {
                FreeVersionDialog.create(requireActivity()).show()
                return
            }
        }
        win.glThreadController.postTask(object : DeferredTask {
            override fun run() {
                activateScreen()
            }
        })
        // The IP-location prompt is skipped when the user has a fixed home location.
        if (!YoModel.locationManager.hasFixedHome()) {
            checkLocation()
        }
        rootFragment.onAppReady()
    }

    /**
     * Uses code 2; onRequestPermissionsResult forwards results only while a callback for that code
     * is registered.
     */
    fun requestPermissions(permissions: Array<String>, callback: ResultHandler) {
        permissionUiController.requestWithCallback(2, permissions, callback)
    }

    /**
     * Throws if this fragment has no parent fragment, or if the parent is not a TvRootFragment.
     */
    val rootFragment: TvRootFragment
        get() {
            val parent = requireParentFragment()
            return parent as TvRootFragment
        }

    fun requireWindow(): GlWindow {
        return win
    }

    /**
     * Called by the hosting code rather than by the framework; only VIEW actions are handled, with
     * case ignored.
     */
    fun onNewIntent(intent: Intent) {
        if ("android.intent.action.VIEW".equals(intent.action, ignoreCase = true)) {
            handleViewIntent(intent)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The orientation is read before super runs, and only a real change installs the layout
        // listener.
        val newOrientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (orientation != newOrientation) {
            orientation = newOrientation
            val view = requireView()
            val observer = view.getViewTreeObserver()
            val prevWidth = view.getWidth()
            // Waits for the relayout in the new orientation
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // Layout passes that keep the old width are ignored. For example, with a 1920-wide
                // view the listener stays until a pass reports another width, then removes itself
                // and schedules validation on the GL thread.
                override fun onGlobalLayout() {
                    if (view.width == prevWidth) return
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (::win.isInitialized) {
                        win.glThreadController.post { win.glView2.screen.scheduleValidation() }
                    }
                }
            })
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        log("TvFragment.onCreate()")
        // Marks the process as running on a TV before any host is built.
        DeviceFlags.setTv(true)
        val activity = getActivity()
        this.permissionUiController = PermissionUiController(this)
        if (activity is TvActivity) {
            // The initial mute mirrors the activity's paused state; any other activity type leaves
            // it true.
            muted = activity.paused
        } else if (activity is MainActivity) {
            muted = activity.isPaused()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val intent = requireActivity().getIntent()
        val view = inflater.inflate(R.layout.tv_fragment, container, false)
        // The host is built only when the native library loaded and no resource failed; otherwise
        // the view is returned bare and a dialog explains why.
        if (!AppRuntime.rslibError && AppRuntime.failedResource == null) {
            this.splashView = view.findViewById(R.id.splash_view)
            val mainContent = view.findViewById<FrameLayout>(R.id.main_content)
            val input = IntentInput()
            try {
                input.parseIntent(intent)
            } catch (e: YoActivityInputException) {
                Toast.makeText(
                    getActivity(),
                    Localizer.localize("Landscape load error"),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Throws if the view is inflated without a parent container.
            win = TvFragmentHost(this, checkNotNull(container))
            win.container = mainContent
            win.launchParams = input
            win.loadingState = 3
            // All three callbacks are attached before the host's onCreateView and the preload
            // start, so events raised during loading find them in place.
            win.pauseEvent.addListener(onReadyCallback)
            win.hostLoadedEvent.addListener(onSetupCallback)
            win.locationEvent.addListener(onPresentationCallback)
            win.onCreateView()
            val preloadTask = checkNotNull(win.getPreloadTask())
            preloadTask.start()
            this.backStackController = BackStackController(win)
            // The intent's tag, when present, becomes the back stack's root location.
            val location = input.tag
            if (location != null) {
                backStackController.changeRootLocation(location)
            }
            return view
        }

        // The dialog waits until AppHost is ready; a library error takes priority over a missing
        // resource, and each case is reported once here.
        AppHost.whenReady(object : DeferredTask {
            override fun run() {
                if (AppRuntime.rslibError) {
                    NativeUpdateDialog.createIncompatibleDialog(requireActivity(), "tv-rslib").show()
                    ErrorReporter.report(RuntimeException("TV, Rslib load error reported"))
                    return
                }
                NativeUpdateDialog.createIncompatibleDialog(requireActivity(), "tv-res").show()
                ErrorReporter.report(RuntimeException("TV, Resource NOT found dialog shown"))
            }
        })
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before teardown so that any posts still pending see it and return.
        this.destroyed = true
        this.permissionUiController.release()
        if (optionsSubscribed) {
            YoModel.options.onChange.removeListener(optionsListener)
            AppOptions.onChange.remove(screensaverListener)
        }
        if (!::win.isInitialized) {
            return
        }
        win.pauseEvent.removeListener(onReadyCallback)
        win.hostLoadedEvent.removeListener(onSetupCallback)
        win.locationEvent.removeListener(onPresentationCallback)
        // Key, focus and event-bus listeners are detached, and the host is destroyed, only while
        // the surface is ready and the view attached.
        if (win.isSurfaceReady() && win.isViewAttached()) {
            win.glView2.glSurfaceView.setOnKeyListener(null)
            sceneSubscription?.getOnEdge()?.removeListener(onBackCallback)
            this.sceneSubscription = null
            val locationSelector = win.getWindowModel().model
            if (locationSelector.eventBus.has(::handleScreenEvent)) {
                locationSelector.eventBus.removeListener(::handleScreenEvent)
            }
            backStackController.dispose()
            win.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        log("TvActivity.onPause()")
        if (this.destroyed || !::win.isInitialized) {
            return
        }
        // Muting comes before the pause; the volume is pushed only once the host has started.
        this.muted = true
        win.pause()
        if (win.isStarted()) {
            updateVolume()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results arrive only while a callback is registered under code 2.
        if (!this.permissionUiController.hasCallback(2)) {
            return
        }
        this.permissionUiController.handlePermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        log("TvActivity.onResume()")
        if (this.destroyed || !::win.isInitialized) {
            return
        }
        // Unmuting mirrors onPause; the volume is pushed only once the host has started.
        this.muted = false
        win.resume()
        if (win.isStarted()) {
            updateVolume()
        }
    }

    override fun onStart() {
        super.onStart()
        // win is not initialized on the error path of onCreateView.
        if (::win.isInitialized) win.onStart()
        log("TvActivity.onStart()")
    }

    override fun onStop() {
        super.onStop()
        // As in onStart, the host exists only after a successful onCreateView.
        if (::win.isInitialized) win.onStop()
        log("TvActivity.onStop()")
    }

    fun refreshScreen() {
        // Closes the bracket opened by prepareWindow around a separate native window.
        win.afterNativeWindowClosed()
    }

    fun prepareWindow() {
        win.beforeNativeWindowOpen()
    }

    companion object
}
