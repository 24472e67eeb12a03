package theme.attributes

import app.task2.AppWindow
import app.task2.HostWindowBase
import app.task2.MomentSession
import app.task2.PreloadTask
import config.FeatureFlags
import app.dpi.LandscapeStage
import app.devtools.AppPhoneScreen
import app.devtools.AppTabletScreenController
import app.devtools.LandscapeHud
import app.devtools.TabletScreenController
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Stage2
import app.util.AdsState
import app.waitscreen.ShotSession
import app.weather2.ForecastState
import app.util.Clock

/**
 * Owns the stage's screen controller. The controller is created on preload and resized with the
 * stage.
 */
abstract class HostView(
    val window: AppWindow,
    private val clientItem: String
){
    /**
     * dispose removes the resize listener only if startPreload added it.
     */
    private var preloaded = false
    val momentSession = MomentSession(clientItem)
    val thread: ThreadController
        get() = stageRoot.threadController
    val isDisposing: Boolean
        get() = thread.isDisposed()

    abstract val stageRoot: Stage2
    val stage: LandscapeStage
        get() = stageRoot.stage as LandscapeStage
    val stageCopy: LandscapeStage
        get() = stage

    val model: HostWindowBase
        get() = window.nativeUi
    val height: Int
        get() = window.loadingState
    val events = EventDispatcher<PointerEvent>()
    /** The insets the HUD keeps free (status and navigation bars). */
    val insets = ScreenInsets()
    fun getNavigator() = Navigator(this)
    lateinit var screen: LandscapeHud

    /** The landscape screen, as the promo scenes (weather2) reach it. */
    val landscapeHud: LandscapeHud
        get() = screen

    /** What the screen's more button, its long press and a double touch on the landscape run. */
    var actionHandler = ActionHandler()

    /** The host of the stage that a game reaches (stop/resume, share, popup). */
    val stageHost = StageHost(this)
    fun getCommentsPanel() = CommentsPanel

    /** The view's HUD mode, read by the screens as the window's (2: no button row). */
    val mode: Int get() = window.hudMode

    /** The view's UI: its landscape screen. */
    fun getUi(): LandscapeHud = screen

    private val hudLandscape by lazy { HudLandscape(this) }

    /** The screen's landscape as its panels watch it. */
    fun getLandscape(): HudLandscape = hudLandscape
    lateinit var waitScreenController: ShotSession

    fun startPreload(preloadTask: PreloadTask) {
        preloaded = true
        // Tablet and TV (TvFragment's TvScreen, with the TV's buttons) get TabletScreenController; any other form factor uses
        // AppTabletScreenController.
        screen = if (FeatureFlags.isTablet || FeatureFlags.isTv()) {
            TabletScreenController(this)
        } else if (FeatureFlags.isPhone) {
            AppPhoneScreen(this)
        } else {
            AppTabletScreenController(this)
        }

        // Index 0 puts the screen below the stage's other children.
        stage.addChildAt(screen, 0)
        screen.load(preloadTask)
        onPreloadTask(preloadTask)
        // The first layout runs before the resize listener is added, so the screen is sized even
        // if no resize ever fires.
        layoutScreen()
        stage.sizeChanged.addListener(stageListener)
    }

    private var restartTask: Runnable? = null

    fun dispose() {
        // onDetach runs before the resize listener is removed.
        onDetach()
        if (preloaded) {
            stage.sizeChanged.removeListener(stageListener)
        }
    }

    private val stageListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            layoutScreen()
        }
    }

    private fun layoutScreen() {
        var width = stage.getWidth()
        var height = stage.getHeight()
        if (AdsState.squareLayout) {
            // Square layout forces the height to equal the width.
            height = width
        }
        screen.setSize(width.toFloat(), height.toFloat())
        screen.validate()
    }

    protected fun onScreenEvent(e: PointerEvent) {

    }

    fun loadLocation() {
        val selector = momentSession.model
        if (selector.locationId == null) {
            // The message includes the dispose state to show whether this was called during
            // teardown.
            throw RuntimeException("Location is not initialized yet, App.isDisposing=" + isDisposing)
        }
        val forecast = selector.forecastState
        forecast.refreshAll(true, 0L, true)
        // The restartTask check starts the debug refresh chain only once per host.
        if (AppWindow.debugMode && restartTask == null) {
            restartTask = DelayedRestart(forecast, this)
            restartTask!!.run()
        }
    }

    protected fun dispatchEvent(e: PointerEvent) {
        // onScreenEvent sees each event before the dispatcher's listeners.
        onScreenEvent(e)
        events.dispatch(e)
    }

    // Reloads the current weather and repeats itself every 5 seconds.
    class DelayedRestart(
        private val forecast: ForecastState,
        private val host: HostView
    ) : Runnable {
        override fun run() {
            var weather = forecast.currentWeather
            weather.createLoadTask(true, 0L, true).start()
            host.thread.postDelayed({ this.run() }, 5000L)
        }
    }

    /**
     * The menu opens in the native window on the main thread ([mode]: the side it opens at, as the header or HUD
     * button gives it); no caller shows what an action does, so none runs and a double touch stays unhandled.
     */
    open inner class ActionHandler {
        open fun performAction() {}
        open fun showActionsMenu(mode: Int) = Clock.mainThread().post { model.onOverflowMenuItemClick(mode) }
        open fun handleDoubleTouch(): Boolean = false
    }

    protected abstract fun onPreloadTask(preloadTask: PreloadTask)
    protected abstract fun onDetach()
}
