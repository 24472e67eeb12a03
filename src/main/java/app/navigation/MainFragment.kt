/*
 * Hosts the app's main screen. onCreateView parses the launch intent, builds the
 * MainScreenController held in win, starts its preload, and queues work (a URI import, an alarm, a
 * notification) to run once win.initializedEvent fires. Lifecycle callbacks are forwarded to win
 * and the helper controllers, and onDestroy sets isClosing so callbacks that run later stop early.
 * Other screens are opened through activityResultController: each caller adds a ChangeListener to
 * its dispatcher and then starts the activity, and onActivityResult routes the answer there. A
 * landscape import runs as a LandscapeImportJob whose finish listener loads the landscape with
 * OpenLandscapeTask and selects it for the window's location.
 */
package app.navigation

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.render.OptionsWatcher
import app.util.Clock
import app.ui.dialog.RatingDialog
import i18n.Localizer
import permissions.PermissionUiController
import common.LocationPermissionHelper
import rs.core.event.EventDispatcher2
import store.StoreLauncher
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.activity.YoActivityInputException
import yo.app.R
import yo.app.AuthorLandscapeWizard
import yo.location.ui.mp.search.LocationPickerActivity
import yo.weather.help.HelpController
import app.report.ReportWeatherDialogFragment
import yo.host.ui.options.SettingsActivity
import yo.ui.settings.WeatherSettingsActivity
import yo.wallpaper.WallpaperSettingsActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import config.FeatureFlags
import importer.LandscapeImportJob
import kotlin.jvm.internal.FunctionReferenceImpl
import app.landscape4.OpenLandscapeTask
import app.permission2.ResultHandler
import app.task2.HostWindowBase
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import runtime.AppRuntime
import search.LocationSearchResult
import app.menu2.ActivityResultController
import app.menu2.ProgressTask as LocationPermissionCallback
import viewmodel.PermissionDialogState
import viewmodel.WindowTransitionState
import yo.lib.mp.model.YoModel

class MainFragment : BaseAlarmFragment() {
    /** The main screen's window; assigned in onCreateView. */
    lateinit var win: MainScreenController
        private set
    /**
     * Callers add a dispatcher listener before calling startFromFragmentDefault; onActivityResult
     * hands each answer to this controller first.
     */
    val activityResultController = ActivityResultController()
    /**
     * Dispatched with no payload on every configuration change.
     */
    val onConfigChangedSignal = EventDispatcher2()
    /** Set once onDestroy starts, so posted work and import results stop touching the window. */
    var isClosing = false
        private set
    /** The landscape load started by the last import; a newer import cancels it. */
    var landscapeLoader: OpenLandscapeTask? = null
    lateinit var permissionUiController: PermissionUiController
    /**
     * Starts at construction and is refreshed in onResume and handleIntent.
     */
    private var lastInteractionTime = System.currentTimeMillis()
    private val helper = MainFragmentHelper(this)
    private var alarmController: AlarmController? = null
    private var appIndexer: AppIndexer? = null
    private var optionsWatcher: OptionsWatcher? = null
    private var shareController: LandscapeShareController? = null
    private var overflowMenuController: OverflowMenuController? = null
    private var helpController: HelpController? = null
    /**
     * Created on first use; onDestroy touches it only when win was initialized.
     */
    val landscapeOrganizerController by lazy { LandscapeOrganizerController(this) }
    val testController by lazy { TestController(this) }
    val fiveStarDialogController by lazy { RatingDialog(this) }
    /**
     * Shares the same organizer controller instance as landscapeOrganizerController.
     */
    private val cardController by lazy { LandscapeCardController(landscapeOrganizerController) }
    private val notificationHandler by lazy { NotificationHandler(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate, so it exists before onCreateView and the permission callbacks; it
        // is released in onDestroy.
        permissionUiController = PermissionUiController(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        val input = IntentInput()
        // A bad launch intent only shows a toast; the window starts with what was parsed.
        try {
            input.parseIntent(requireActivity().intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Localizer.localize("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        win = MainScreenController(this, view)
        win.container = view.findViewById(R.id.main_content)
        win.launchParams = input
        // a landscape file or photo opened with the app (IntentInput's title) is imported as the organizer's "+" imports one
        input.title?.let { uri -> win.initializedEvent.addOnce { LandscapeImportTask(Uri.parse(uri), this).build()?.start() } }
        win.onCreateView()
        // Throws IllegalStateException if win has no preload task after its onCreateView.
        checkNotNull(win.getPreloadTask()).start()
        alarmController = AlarmController(this)
        // An alarm's launch (AlarmService) rings once the window is set up after its preload.
        val launch = requireActivity().intent
        if (AlarmService.ACTION_ALARM_TRIGGERED == launch.action) win.initializedEvent.addOnce { alarmController?.handleAlarmIntent(launch) }
        // A notification's launch (the app not running) is handled as a tap on it is, on the main thread, where its dialogs and guides live.
        if (IntentExtras.isFirebaseNotification(launch)) win.initializedEvent.addOnce { Clock.mainThread().post { handleIntent(launch) } }
        appIndexer = AppIndexer(this)
        optionsWatcher = OptionsWatcher(this)
        return view
    }

    override fun onStart() {
        super.onStart()
        win.onStart()
        appIndexer?.start()
        optionsWatcher?.start()
    }

    override fun onResume() {
        super.onResume()
        lastInteractionTime = System.currentTimeMillis()
        win.resume()
        helper.onShow()
    }

    override fun onPause() {
        super.onPause()
        // Paused screens are blocked until onFinishRequested calls setBlocked(false).
        setBlocked(true)
        win.pause()
        alarmController?.pause()
        appIndexer?.pause()
        helper.onHide()
    }

    override fun onStop() {
        super.onStop()
        win.onStop()
        appIndexer?.stop()
        optionsWatcher?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before anything is released, so import listeners and location selection that check
        // it return early from here on.
        isClosing = true
        // Cancels an in-flight landscape load from an import and drops the reference.
        landscapeLoader?.cancel()
        landscapeLoader = null
        permissionUiController.release()
        activityResultController.reset()
        alarmController?.dispose()
        overflowMenuController?.release()
        helpController?.release()
        helper.onDestroy()
        // onCreateView may never have run, leaving win unassigned.
        if (::win.isInitialized) {
            landscapeOrganizerController.onDestroyView()
            win.onDestroy()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChangedSignal.dispatch()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Falls back to the superclass only when the controller did not consume the result.
        if (!activityResultController.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every permission result goes to permissionUiController; the superclass is not called.
        permissionUiController.handlePermissionsResult(requestCode, permissions, grantResults)
    }

    override fun handleIntent(intent: Intent) {
        lastInteractionTime = System.currentTimeMillis()
        win.handleIntent(intent)
        // A notification tap is passed to the window first, then to the notification handler.
        if (IntentExtras.isFirebaseNotification(intent)) {
            notificationHandler.handleIntent(intent)
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.action) {
            alarmController?.handleAlarmIntent(intent)
        }
    }

    /** Called after the activity resumed: alarm callbacks may touch the UI again. */
    override fun onFinishRequested() {
        setBlocked(false)
    }

    override fun onAlarmStateChanged(value: Boolean) {
        setInteractive(value)
    }

    /**
     * True when back is taken here: the landscape organizer first, then the window (game, editor,
     * fling); when the window does not take it, the activity goes back.
     */
    override fun canExit(): Boolean {
        if (landscapeOrganizerController.onBackPressed()) return true
        if (!::win.isInitialized) return false
        win.handleBackAction { handled ->
            if (!handled && !isClosing) (activity as? MainActivity)?.finishOrBack()
        }
        // Returns true even while the window decides asynchronously; the activity is finished or
        // sent back from the callback, and only when the window did not handle back and the
        // fragment is not closing.
        return true
    }

    fun getLastInteractionTime(): Long = lastInteractionTime

    fun getPermissionController(): PermissionUiController = permissionUiController

    fun requestPermissions(permissions: Array<String>, callback: ResultHandler) {
        // Uses request code 2 for every callback-based permission request.
        permissionUiController.requestWithCallback(2, permissions, callback)
    }

    /**
     * Created on first call and cached for later calls; the same pattern is used for the overflow
     * menu and help controllers.
     */
    fun getShareController(): LandscapeShareController =
        shareController ?: LandscapeShareController(this).also { shareController = it }

    fun getOverflowMenuController(): OverflowMenuController =
        overflowMenuController ?: OverflowMenuController(this).also { overflowMenuController = it }

    /** The in-app update session needs Play's update service, which is not in the build: none. */
    fun getUpdateController(): AppUpdateController? = null

    fun getLandscapeCardController(): LandscapeCardController = cardController

    /**
     * False until onCreateView assigned win and its preload finished; the organizer controller
     * defers results on false.
     */
    fun isAppReady(): Boolean = ::win.isInitialized && win.isPreloaded()

    fun onBeforeNativeWindowOpen() {
        win.beforeNativeWindowOpen()
    }

    fun onNativeWindowClosed() {
        win.afterNativeWindowClosed()
    }

    /**
     * handleNativePopupClosed and handleNativeActivityClosed both call the same
     * win.afterNativeWindowClosed as onNativeWindowClosed.
     */
    fun handleNativePopupClosed() {
        win.afterNativeWindowClosed()
    }

    fun handleNativeActivityClosed() {
        win.afterNativeWindowClosed()
    }

    /** The main window's display-mode request: as on TV, it opens the unlimited store. */
    fun applyLimitedDays(days: Int) {
        StoreLauncher.openUnlimitedStore(requireActivity())
    }

    fun openLocationSearch(fromHelp: Boolean = false) {
        onBeforeNativeWindowOpen()
        // The picker answers with the chosen id ("#home" for home) under "locationId".
        activityResultController.dispatcher.add(ChangeListener { result ->
            handleNativeActivityClosed()
            val id = result.data?.getStringExtra("locationId")
            // A selection is made only for a successful result that carries a "locationId" extra.
            if (result.success && id != null) {
                onLocationSearchFinish(LocationSearchResult(id))
            }
        })
        activityResultController.startFromFragmentDefault(this, Intent(requireActivity(), LocationPickerActivity::class.java))
    }

    fun onLocationSearchFinish(result: LocationSearchResult) {
        if (isClosing) return
        // The location change runs on the GL thread, after the isClosing check on the calling
        // thread.
        win.glThreadController.post { win.atomicSelectLocation(result.locationId, false) }
    }

    fun onOpenActivityFromLocationSearch(state: WindowTransitionState) {
        onBeforeNativeWindowOpen()
        startActivity(state.intent)
    }

    fun onLocationSearchPermissionRequested(state: PermissionDialogState) {
        // The permission result is delivered to the state's callback through
        // LocationPermissionCallbackImpl.
        requestPermissions(LocationPermissionHelper.getPermissions(), LocationPermissionCallbackImpl(state))
    }

    /** The organizer's camera source: the photo wizard on a photo the camera takes (the native UI's capture, request 26). */
    fun launchCameraCapture() {
        win.editLandscapeController.startWizard(HostWindowBase.ExportSource.CameraSource)
    }

    /** The organizer's gallery source: a picked landscape file is imported and opened. */
    fun openDocumentPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        activityResultController.dispatcher.add(ChangeListener { result ->
            val uri = result.data?.data
            // the import runs on the window's GL thread, where its listener opens the landscape
            if (result.success && uri != null) win.glThreadController.post { LandscapeImportTask(uri, this).build()?.start() }
        })
        activityResultController.startFromFragmentDefault(this, intent)
    }

    private fun openActivity(cls: Class<*>, inApp: Boolean = false) {
        // Paired with handleNativeActivityClosed in the listener below, which runs for any answer.
        onBeforeNativeWindowOpen()
        activityResultController.dispatcher.add(ChangeListener { result ->
            handleNativeActivityClosed()
            // "Set As Wallpaper" of the wallpaper settings (opened here or from the options) answers 7
            if (result.resultCode == 7) (win.nativeUi as AuthorLandscapeWizard).openLiveWallpaperChooser()
        })
        // The "inApp" extra is true only for the wallpaper settings.
        activityResultController.startFromFragmentDefault(this, Intent(requireActivity(), cls).putExtra("inApp", inApp))
    }

    /** SettingsActivity's answers handed on here: 10 its Rate row (as the menu's), 8 the Advanced screen's report. */
    fun openOptionsActivity() {
        openActivity(SettingsActivity::class.java)
        // Added after openActivity has registered its own listener and started the activity; this
        // one handles codes 10 and 8, while openActivity's listener handles 7 and the
        // native-window close.
        activityResultController.dispatcher.add(ChangeListener { result ->
            when (result.resultCode) {
                // The remote config flag chooses between the in-app rating dialog and the store
                // page.
                10 -> if (YoModel.remoteConfig.getBoolean("five_star_trick")) fiveStarDialogController.show() else requestAppReview()
                8 -> win.getNativeUiProvider().sendDetailedReport()
            }
        })
    }

    fun openWeatherSettings() = openActivity(WeatherSettingsActivity::class.java)

    fun openCurrentWeatherSettings() = openActivity(CurrentWeatherSettingsActivity::class.java)

    fun openLiveWallpaperSettings() = openActivity(WallpaperSettingsActivity::class.java, inApp = true)

    fun showReportWeatherDialog() {
        // Shown on this fragment's child fragment manager under the tag "report_weather".
        ReportWeatherDialogFragment().show(childFragmentManager, "report_weather")
    }

    fun openHelp() {
        val controller = helpController ?: HelpController(this).also { helpController = it }
        controller.show()
    }

    /** Rating goes through the app's store page (no in-app review library is in the build). */
    fun requestAppReview() {
        StoreLauncher.openStorePage(requireActivity())
    }

    fun openSharing() {
        getShareController().share()
    }

    fun runTestCommand() {
        testController.runTests()
    }

    /**
     * The sky eraser of a landscape (the sky edge page's "Erase the sky"). Its screen,
     * SkyEraserActivity, is declared nowhere and the editor opens no page, so nothing opens and
     * [callback] is not called (README).
     */
    /** The sky eraser on [landscapeId]; [callback] once it answers with an edit. */
    fun openSkyEditor(landscapeId: String, callback: () -> Unit) {
        activityResultController.dispatcher.add(ChangeListener { result -> if (result.success) callback() })
        // landscapeId is parsed as a Uri for the open intent, and the listener is added before the
        // start so the answer can reach it.
        activityResultController.startFromFragmentDefault(this, app.landscape2.LandscapeIntents.buildOpenIntent(requireContext(), Uri.parse(landscapeId), null))
    }

    fun openLandscapeBundle(args: Bundle?) {
        // Passes no result callback, so applyLandscapeResult ends without notifying anyone.
        landscapeOrganizerController.openLandscapeOrganizer(args, null)
    }

    /** Puts back the full-screen layout flags MainActivity sets at creation (a popup may clear them). */
    fun applySystemUiFlags() {
        // Returns at API 30 and above; below it, OR-ing keeps every flag already set and adds the
        // two layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return
        val decor = requireActivity().window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    companion object {
        @JvmField
        var debugLogging = false
    }
    /**
     * Each of these three classes forwards invoke to the matching MainFragment method on its
     * receiver; a receiver that is not a MainFragment throws ClassCastException.
     */
    private class LocationSearchFinishHandler(receiver: Any?) : FunctionReferenceImpl(1, receiver, MainFragment::class.java, "onLocationSearchFinish", "onLocationSearchFinish(Lyo/location/ui/mp/search/LocationSearchResult;)V", 0), (LocationSearchResult)->Any? {
        override fun invoke(p1: LocationSearchResult) {
            (this.receiver as MainFragment).onLocationSearchFinish(p1)
        }
    }

    private class WindowTransitionHandler(receiver: Any?) : FunctionReferenceImpl(1, receiver, MainFragment::class.java, "onOpenActivityFromLocationSearch", "onOpenActivityFromLocationSearch(Lyo/viewmodel/WindowTransitionState;)V", 0), (WindowTransitionState)->Any? {
        override fun invoke(p1: WindowTransitionState) {
            (this.receiver as MainFragment).onOpenActivityFromLocationSearch(p1)
        }
    }

    private class PermissionDialogHandler(receiver: Any?) : FunctionReferenceImpl(1, receiver, MainFragment::class.java, "onLocationSearchPermissionRequested", "onLocationSearchPermissionRequested(Lyo/viewmodel/PermissionDialogState;)V", 0), (PermissionDialogState)->Any? {
        override fun invoke(p1: PermissionDialogState) {
            (this.receiver as MainFragment).onLocationSearchPermissionRequested(p1)
        }
    }

    /**
     * Bridges a permission result back to the dialog state's callback.
     */
    class LocationPermissionCallbackImpl(private val request: PermissionDialogState) : ResultHandler() {
        override fun handleResult(grantResults: IntArray) {
            val callback = request.callback as LocationPermissionCallback
            // Finished means granted: an empty result array, as for a cancelled request, gives
            // false, and so does any denied entry; setFinished runs before the results are
            // forwarded.
            callback.setFinished(grantResults.isNotEmpty() && (FeatureFlags.allGranted(grantResults)))
            callback.handleResult(grantResults)
        }
    }

    /**
     * Builds a LandscapeImportJob for the URI's string form; the finish listener is attached
     * before the job is returned, so it is in place by the time the caller starts the job.
     */
    class LandscapeImportTask(private val uri: Uri, private val mainFragment: MainFragment) : TaskBuilder {
        override fun build(): Task? {
            val task: LandscapeImportJob = LandscapeImportJob(uri.toString())
            task.onFinishSignal.addListener(LandscapeImportListener(task, mainFragment))
            return task
        }
        class LandscapeImportListener(private val task: LandscapeImportJob, private val mainFragment: MainFragment) : ChangeListener<Any?> {
            override fun onEvent(e: Any?) {
                onImportFinished(e as TaskEvent)
            }
            /**
             * Order: no landscape id logs an error and stops; a cancelled job or a closing
             * fragment stops; otherwise any running load is cancelled and a new OpenLandscapeTask
             * replaces it before selection is posted.
             */
            fun onImportFinished(value: TaskEvent) {
                val landscapeId = task.landscapeId
                if (landscapeId == null) {
                    severe("landscape import error")
                    return
                }
                // The id check comes first, so a cancelled job that produced no id still logs the
                // import error.
                if (task.isCancelled || mainFragment.isClosing) {
                    return
                }
                // Only one landscape load from imports runs at a time; a running older load is
                // cancelled before the new one is stored.
                mainFragment.landscapeLoader?.let {
                    if (it.isRunning) {
                        it.cancel()
                    }
                }
                val id = landscapeId.toString()
                p("MainFragment", "importing landscape finished - $landscapeId")
                val loadOut = mainFragment.win.glView.screen.landscapeNest
                val landscapeLoader = OpenLandscapeTask(loadOut, id)
                mainFragment.landscapeLoader = landscapeLoader
                landscapeLoader.forceSync = false
                landscapeLoader.start()
                // The load is handed to the wait screen controller after it has started.
                mainFragment.win.glView.waitScreenController.addTask(landscapeLoader, true)
                // Selection is posted to the main handler, so it runs after this listener returns.
                AppRuntime.instance.mainHandler.post { selectImportedLandscape(id) }
            }
            private fun selectImportedLandscape(id: String) {
                // Checked again because the fragment may have closed between the post and this
                // run.
                if (mainFragment.isClosing) {
                    return
                }
                val info = mainFragment.win.getWindowModel().model
                // Throws IllegalStateException if the window model has no location id.
                YoModel.landscapeManager.selectLandscape(checkNotNull(info.locationId), id)
            }
        }
    }

    class EmptyEventListener : ChangeListener<Any?> {
        /**
         * Receives any event and does nothing.
         */
        override fun onEvent(e: Any?) {
        }
    }

    class FilePurgeListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            // Any event that is not a TaskEvent throws ClassCastException here.
            onPurgeFinished(e as TaskEvent)
        }

        fun onPurgeFinished(value: TaskEvent) {
            p("FilePurgeManager.runningFileTasks.finish")
        }
    }

    class SignInListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            // The event must be an ActivityResult, or the cast throws ClassCastException.
            onSignedIn(e as ActivityResultController.ActivityResult)
        }

        fun onSignedIn(result: ActivityResultController.ActivityResult) {
            p("onSignIn()")
        }
    }

}
