/*
 * Builds and runs a landscape screen: a landscape view with a swipeable HUD panel, shared button
 * rows, floating messages and key handling on top. load() must run once before most other calls.
 * It creates the landscape nest and its controller, the HUD panel and containers, subscribes to
 * window, stage and landscape signals, and then calls the subclass's initPanels. Later validations
 * recompute the y where the landscape's declared conflict level meets the screen and publish it
 * through hudReadConflict, which the round buttons use as their press area. Swipe transitions go
 * through onHudTransitionStart, then onHudTransitionProgress, then onHudTransitionEnd, and
 * doBeforeChildrenDispose undoes load's subscriptions.
 */
package app.devtools

import android.view.KeyEvent
import app.alarm.AlarmPromptController
import animation.ValueAnimator2
import app.thunder.LandscapeContext
import app.copyright.CopyrightBar
import report.ErrorReporter as CrashLog
import config.FeatureFlags as Device
import app.controller.EventBox
import lifecycle.ChildRunner
import app.geometry.Vec2
import header.LandscapeHeader
import app.indicators.FloatingMessage
import app.indicators.GradientCover
import app.indicators.SparkEmitter
import app.indicators.PullToRefresh as WeatherTasks
import app.landscape4.LandscapeChangeEvent
import app.landscape4.LandscapeView3 as LandscapeNest
import app.landscape4.LandscapeView2
import app.geometry3.HorizontalLayout
import app.geometry3.VerticalLayout
import app.dpi.LandscapeStage
import app.util.Clock.mainThread as mainThreadController
import app.property.DisplayProperties.yProperty as createYAnimator
import app.ui.control.NanoMonitor
import app.ui.control.ObservableInt
import app.ui.control.RsButton
import app.ui.control.RsControl
import theme.attributes.HostView
import theme.attributes.UiSchemeModel
import app.task2.AppWindow
import app.task2.WindowLandscape as LandscapeController
import app.task2.PreloadTask
import kotlin.math.floor
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.p
import rs.lib.mp.pixi.ColorRectangle as ColorRectangleX
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer as DisplayObjectContainerX
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.KeyEvent as RsKeyEvent
import rs.lib.mp.pixi.TextureSprite as Sprite
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.DisplayUtil.nestChild as setChildVisibleAt
import rs.lib.mp.ui.LayoutContainer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.UiOptions
import rs.core.event.SignalListener

/**
 * Subclasses supply initPanels, which load calls after the landscape, HUD panel and shared
 * containers exist. Most lateinit members are assigned in load or initPanels, so reading them
 * before load throws UninitializedPropertyAccessException.
 */
abstract class LandscapeHud(
    val view: HostView
) : AbstractLandscapeScreen(), ui.ItemSource {
    /** Dispatched when floating messages start or stop being shown. */
    @JvmField
    val onPopupVisibilityChange = Signal()

    /**
     * Only the default instance is created here; this class never adds it to its own children.
     */
    var overlayContainer: DisplayObjectContainerX = RsControl()

    /**
     * Built on first access, so the gap takes barMargin as it is at that moment. load sets
     * barMargin before initPanels, and createRoundButton touches this container, so buttons made
     * from initPanels get the real gap.
     */
    val actionsContainer: LayoutContainer by lazy {
        val layout = HorizontalLayout()
        layout.gap = barMargin
        layout.verticalAlign = 2
        val container = LayoutContainer(layout)
        container.isInteractive = true
        container.setFocusRequested(false)
        container.name = "actionsContainer"
        container
    }

    /**
     * Passed to showActionsMenu when a round button is pressed. It is read when the posted task
     * runs, not when the button is pressed.
     */
    var actionsMenuMode = 2

    /**
     * NaN never equals any float, so the first moveHudTo call always passes its equality check.
     */
    private var hudPosition = Float.NaN

    /**
     * setGlassVisible places this rectangle beside hud. It is disposed in doBeforeChildrenDispose
     * only when load has run.
     */
    @JvmField
    val glassPanel = ColorRectangleX().also { it.isInteractive = true }

    /**
     * Any event it hears just schedules a relayout. leftContainer and bottomContainer report their
     * changes here, and windowModeCallback and insetsCallback are this same object.
     */
    protected val updateListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            scheduleValidation()
        }
    }

    /**
     * The Boolean it receives is ignored.
     */
    protected val invalidateCallback: (Boolean) -> Unit = { scheduleValidation() }

    /**
     * When the nest swaps landscapes, the layoutCallback subscription moves from the old landscape
     * to the new one, so only the current landscape triggers conflict recomputation. The conflict
     * line is recomputed whether or not the landscape changed.
     */
    private val landscapeChangeCallback: (LandscapeChangeEvent) -> Unit = { _ ->
        if (attachedLandscape != landscape) {
            attachedLandscape?.changeSignal?.remove(layoutCallback)
            attachedLandscape = landscape
            landscape.changeSignal.add(layoutCallback)
        }
        updateHudConflict()
    }

    private val layoutCallback = SignalListener { updateHudConflict() }

    /**
     * isDisposed is checked when the posted task runs, because the screen can be disposed between
     * the post and its execution.
     */
    protected var actionCallback: () -> Unit = {
        mainThreadController().post {
            if (!isDisposed) {
                view.actionHandler.performAction()
            }
        }
    }
        private set

    protected val buttonPressListener: EventListener<RsButton> = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            mainThreadController().post {
                view.actionHandler.showActionsMenu(actionsMenuMode)
            }
        }
    }

    var landscapeOffset = 0f

    /**
     * Set in load to floor(4 × density) on phones, otherwise floor(8 × density). With density
     * 2.625 on a phone this gives floor(10.5) = 10.
     */
    @JvmField
    var margin = 0f

    /**
     * load copies margin into this; it becomes the gap of actionsContainer and bottomContainer.
     */
    @JvmField
    var barMargin = 0f

    /**
     * load does not assign this or the other controllers below; initPanels must. The layoutLevel
     * setter reads several of them once loaded is true.
     */
    lateinit var timeBarController: TimeBarController
        protected set

    lateinit var forecastPanelController: ForecastPanelController
        protected set

    lateinit var timeIndicatorController: TimeIndicatorController
        protected set

    lateinit var liveButtonController: LiveButtonController
        protected set

    lateinit var inspectorFolderController: InspectorFolderController
        protected set

    lateinit var infoFlowController: InfoFlowController
        protected set

    lateinit var precipitationChanceController: PrecipitationChanceView
        protected set

    lateinit var landscapeViewButtonsController: UndoSaveController
        protected set

    protected var roundButton: RsButton? = null

    /**
     * Cleared in doBeforeChildrenDispose along with the other load-time wiring.
     */
    protected var promptButton: WarningButton? = null

    lateinit var landscapeButton: LandscapeButton

    lateinit var landscapeActionsButton: LandscapeActionsButton

    lateinit var reportWeatherButton: ReportWeatherButton
        protected set

    lateinit var radarButton: RadarButton

    /**
     * Built in load with the "egg" icon; its clicks run window.tester on the main thread, as the
     * grave key does.
     */
    lateinit var testButton: RsButton

    protected lateinit var fullScreenAlertButton: WarningButton

    lateinit var alarmPromptController: AlarmPromptController
        protected set

    var cloudPanel: CloudPanel? = null
        protected set

    protected var sideBar: WeatherForecastButton? = null

    lateinit var eventBox: EventBox

    /**
     * Set by addGame; removeGame requires it to be non-null.
     */
    @JvmField
    protected var game: ChildRunner? = null

    private var directionArrow: GradientCover? = null

    protected lateinit var copyrightBar: CopyrightBar

    /**
     * Created on the first moveHudTo and reused for every later move.
     */
    private var hudAnimation: ValueAnimator2? = null

    lateinit var leftContainer: LayoutContainer
        protected set

    lateinit var bottomContainer: LayoutContainer
        protected set

    var displayMode = 0

    /**
     * Stays false until load, which check() uses to refuse a second load, and
     * doBeforeChildrenDispose uses to skip cleanup of members that were never assigned.
     */
    protected var loaded = false
        private set

    protected lateinit var timeBarContainer: DisplayObjectContainerX

    lateinit var hud: SwipeHudPanel
        protected set

    lateinit var topBar: RsControl

    lateinit var bottomInsetBar: ColorRectangleX

    lateinit var header: LandscapeHeader
        protected set

    lateinit var nanoMonitor: NanoMonitor

    lateinit var landscapeController: LandscapeController

    private var attachedLandscape: LandscapeView2? = null

    private var conflictOverlay: Sprite? = null

    /**
     * The backing field starts false, so the sprite is built the first time the value turns true.
     * It shows the renderer's frame texture and sits 400 × density down (100 × density on TV),
     * scaled 0.65 (1 on TV). With density 3 on a phone, that is y = 1200. It is added to the
     * stage, not to this container, so dispose removes it from the stage itself.
     */
    var conflictOverlayVisible = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            var overlay = conflictOverlay
            if (overlay == null) {
                val baseTexture = requireStage().renderer.frameTexture
                val texture = TextureRegion(baseTexture, Rectangle(0f, 0f, baseTexture.width, baseTexture.height))
                overlay = Sprite(texture)
                val dpiScale = requireStage().buffers.density
                overlay.y = dpiScale * (if (Device.isTv()) 100f else 400f)
                val scale = if (Device.isTv()) 1f else 0.65f
                overlay.scaleX = scale
                overlay.scaleY = scale
                requireStage().addChild(overlay)
                conflictOverlay = overlay
            }
            overlay.isVisible = value
        }

    /**
     * Holds the y in this container where the landscape's conflict level lies, or -1 when the
     * landscape declares none. Buttons take it as their press area.
     */
    lateinit var hudReadConflict: ObservableInt
        private set

    /** Number of floating messages currently on screen. */
    private var popupCount = 0
        set(value) {
            // onPopupVisibilityChange fires only when the count crosses zero: 0→1 and 1→0
            // dispatch, while 1→2 and 2→1 do not.
            if (field != value) {
                val wasVisible = hasPopups()
                field = value
                if (wasVisible != hasPopups()) {
                    onPopupVisibilityChange.dispatch()
                }
            }
        }

    protected lateinit var uiSchemeController: UiSchemeModel

    lateinit var debugPanelController: DebugPanelController
        protected set

    lateinit var refreshSwitchController: WeatherTasks
        protected set

    /**
     * Changes after load refresh each controller below and then schedule a relayout. An unchanged
     * value does nothing.
     */
    var layoutLevel = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // A level set before load() (a screen's constructor) has no controllers to refresh yet.
            if (!loaded) return
            liveButtonController.forceUpdate()
            timeIndicatorController.update()
            inspectorFolderController.refreshSettings()
            landscapeViewButtonsController.onShowPending()
            precipitationChanceController.refresh()
            infoFlowController.update()
            scheduleValidation()
        }

    /**
     * transitionStart is the swipe progress at which the transition began. The inspector's
     * progress moves by the swipe's distance from it, starting from inspectorStartProgress.
     */
    private var transitionStart: Float = 0f

    private var transitioning: Boolean = false

    private var inspectorStartProgress: Float = 0f

    /** The HUD's content on the phone screen: the swipe panel. */
    val contentContainer: SwipeHudPanel
        get() = hud

    /** The phone screen's panels and buttons, inside [contentContainer]. */
    val mainContainer = DisplayObjectContainerX()

    /** Set once initPanels has built the screen's controls. */
    protected var isPanelsCreated = false
        private set

    /** Relayouts the screen when a control that the window mode places shows or hides. */
    protected val windowModeCallback: EventListener<Any?> = updateListener

    /** Relayouts the screen when a panel beside the insets changes its size. */
    protected val insetsCallback: EventListener<Any?> = updateListener

    /** Makes the next layout refresh the inspector; nothing shown sets it. */
    protected var forceRedraw = false

    /** The bottom of the HUD's content, from the last layout. */
    protected var contentBottomY = 0f

    /** Height kept free above the bottom bars; nothing shown reserves any. */
    protected var extraBottomHeight = 0f

    /** The debug button (runs the tester), shown in the actions row in rd mode. */
    protected val debugOverlay: RsButton
        get() = testButton

    /**
     * Reading this creates the direction arrow on first use.
     */
    protected val gradientCover: GradientCover
        get() = requireDirectionArrow()

    protected val landscapeView: app.landscape4.LandscapeView
        get() = landscape.getView()

    /** Lays the screen out now, after the queued work of an options change. */
    protected fun finishLayout() {
        // Validating straight after scheduling makes the layout happen synchronously instead of
        // waiting for the next pass.
        if (isDisposed) return
        scheduleValidation()
        validate()
    }

    val window: AppWindow
        get() = view.window

    /** The HUD's app model: its window (whose location is the window's session). */
    fun getAppModel(): AppWindow = window

    /**
     * Returns the global model's location manager, not one owned by this screen.
     */
    fun getLocationManager(): app.location.LocationManager2 = yo.lib.mp.model.YoModel.locationManager

    private val previewState = PreviewState()

    /** Whether the landscape shows as a preview for the location (LandscapePreviewPanel's Select/Cancel). */
    fun getPreviewState(): PreviewState = previewState

    /**
     * One mutable instance per HUD, returned by getPreviewState, so every reader shares the same
     * flag.
     */
    class PreviewState {
        var isActive = false
    }

    /** The panel at the top of the screen: the HUD itself, with its header and info bar. */
    fun getTopPanel(): LandscapeHud = this

    /** Fires when the HUD's size (or another of its control properties) changes. */
    fun getOnResize() = changeEvent

    /** The skin behind a label on the HUD: no skin art is in the project, so none. */
    fun getLabelSkin(): Sprite? = null

    /** The bar with the temperature indicator and the inspector folder. */
    fun getInfoBar(): InspectorFolderController = inspectorFolderController

    /**
     * Delegates to landscapeNest, so it needs load to have run.
     */
    fun getOverlay(): LandscapeNest.Overlay = landscapeNest.getOverlay()

    val landscapeContext: LandscapeContext
        get() = landscapeController.context

    open fun load(preloadTask: PreloadTask) {
        // A second load throws IllegalStateException.
        check(!loaded)
        loaded = true
        val stage = requireStage()
        val uiManager = stage.buffers
        val dpiScale = uiManager.density
        margin = floor(4 * dpiScale)
        if (!Device.isPhone) {
            margin = floor(8 * dpiScale)
        }
        barMargin = margin
        hud = SwipeHudPanel(this)
        hud.name = "hud"
        // The nest is built from the preload task's context. Its changed signal and the first
        // landscape's changeSignal are both subscribed before attachedLandscape records that
        // landscape for later unsubscription.
        landscapeNest = LandscapeNest(preloadTask.landscapeContext)
        p("After LandscapeNest created, landscapeNest=$landscapeNest")
        landscapeNest.changed.add(landscapeChangeCallback)
        val landscape = landscapeNest.landscape
        landscape.changeSignal.add(layoutCallback)
        val schemeController = UiSchemeModel(uiManager, landscapeNest)
        schemeController.attach()
        uiSchemeController = schemeController
        // Must exist before the test button and initPanels call setPressArea with it.
        hudReadConflict = ObservableInt()
        landscapeController = LandscapeController(view, landscapeNest, preloadTask.landscapeContext)
        landscapeController.attachLandscape(preloadTask.landscape)
        attachedLandscape = landscape
        // The nest is added before hud, so the HUD panel draws above the landscape.
        addChild(landscapeNest)
        refreshSwitchController = WeatherTasks(this)
        landscapeNest.controller.onPress.add(::onDoubleTouch)
        addChild(hud)
        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(view)
        val leftLayout = VerticalLayout()
        leftLayout.gap = margin
        leftContainer = LayoutContainer(leftLayout)
        leftContainer.name = "leftContainer"
        leftContainer.changeEvent.addListener(updateListener)
        val bottomLayout = HorizontalLayout()
        bottomLayout.gap = barMargin
        bottomContainer = LayoutContainer(bottomLayout)
        bottomContainer.name = "bottomContainer"
        bottomContainer.changeEvent.addListener(updateListener)
        nanoMonitor = NanoMonitor()
        // These three subscriptions are removed again in doBeforeChildrenDispose; any change here
        // needs the matching removal there.
        window.stateChangeEvent.add(::onWindowModeChange)
        window.safeInsetsChanged.add(::onSafeInsetsChange)
        stage.frameEvents.add(::onKey)
        val button = RsButton()
        button.setPressArea(hudReadConflict)
        button.setSkinName("round-button")
        // getBitmapOrThrow throws if the atlas has no such image.
        val icon = stage.requireRoot.getBitmapOrThrow("egg")
        icon.scale = 0.4f
        button.setIcon(icon)
        button.clicked.add {
            mainThreadController().post {
                window.tester.run()
            }
        }
        testButton = button
        // isPanelsCreated turns true only after initPanels returns. The debug panel is attached
        // after the panels, and a frame is then requested so the new content gets drawn.
        initPanels()
        isPanelsCreated = true
        debugPanelController = DebugPanelController(view)
        debugPanelController.scheduleAttach()
        stage.renderer.requestFrame()
    }

    protected abstract fun initPanels()

    override fun doBeforeChildrenDispose() {
        // This runs whether or not load ran, because the overlay can exist independently and lives
        // on the stage.
        conflictOverlay?.let { requireStage().removeChild(it) }
        conflictOverlay = null
        // Everything below was created or subscribed in load, so it is undone only when loaded is
        // true.
        if (loaded) {
            glassPanel.dispose()
            landscapeNest.controller.onPress.remove(::onDoubleTouch)
            uiSchemeController.detach()
            eventBox.dispose()
            leftContainer.changeEvent.removeListener(updateListener)
            bottomContainer.changeEvent.removeListener(updateListener)
            nanoMonitor.dispose()
            debugPanelController.scheduleDetach()
            refreshSwitchController.detach()
            landscapeController.release()
            val landscape = attachedLandscape
            if (landscape != null) {
                landscape.changeSignal.remove(layoutCallback)
                attachedLandscape = null
            }
            landscapeNest.changed.remove(landscapeChangeCallback)
            promptButton = null
            window.stateChangeEvent.remove(::onWindowModeChange)
            window.safeInsetsChanged.remove(::onSafeInsetsChange)
            requireStage().frameEvents.remove(::onKey)
        }
    }

    /**
     * Each validation recomputes the conflict line from the current size and landscape.
     */
    override fun onValidate() {
        updateHudConflict()
    }

    /**
     * Returns early while height is NaN, before the screen is sized. Otherwise conflictY = height
     * + containerScale × (−viewHeight + level × scaleFactor). For example, height 1000, scale 2,
     * view height 400, level 300 and scaleFactor 1 give 1000 + 2 × (−100) = 800. A missing
     * landscape info makes checkNotNull throw.
     */
    open fun updateHudConflict() {
        if (height.isNaN()) {
            return
        }
        val info: LandscapeInfo = checkNotNull(landscape.getInfo())
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        var conflictY = -1
        if (hudConflictLevel != -1) {
            val landscapeView = landscape.getView()
            val container = landscapeView.landscapeHolder.getContainer()
            conflictY = (height + container.scale * (-landscapeView.getHeight() + hudConflictLevel * landscapeView.scaleFactor)).toInt()
        }
        hudReadConflict.value = conflictY
    }

    /**
     * Validates at once so the game is laid out in the same call; removeGame only schedules a
     * validation.
     */
    fun addGame(game: ChildRunner) {
        addChild(game)
        this.game = game
        scheduleValidation()
        validate()
    }

    fun removeGame() {
        removeChild(checkNotNull(game))
        scheduleValidation()
    }

    /** [position] 1 places the glass right above the HUD, otherwise right below it. */
    fun setGlassVisible(visible: Boolean, position: Int = 2) {
        // Alpha is reset to 0 on every call, so plain glass is transparent. The default position
        // of 2 puts it at hud's own index, which is below hud.
        glassPanel.alpha = 0f
        val index = if (position == 1) children.indexOf(hud) + 1 else children.indexOf(hud)
        setChildVisibleAt(this, glassPanel, visible, index)
        scheduleValidation()
    }

    fun setDarkGlassVisible(visible: Boolean) {
        setDarkGlassVisibleAt(visible, 1)
    }

    /**
     * setGlassVisible resets alpha to 0, so the 0.5 alpha and color 0 must be set after it.
     */
    fun setDarkGlassVisibleAt(visible: Boolean, position: Int) {
        setGlassVisible(visible, position)
        glassPanel.alpha = 0.5f
        glassPanel.color = 0
        scheduleValidation()
    }

    fun hasPopups(): Boolean = popupCount != 0

    /** The HUD panel under the landscape (forecast and time bar), which an editor page may hide. */
    val footer: SwipeHudPanel get() = hud

    /** The gap between the bottom row's buttons. */
    val buttonGap: Float get() = barMargin

    /** Room an editor page takes at the bottom of the screen, above the insets. */
    fun setBottomInset(value: Int) {
        // Stored as extraBottomHeight for the next layout.
        extraBottomHeight = value.toFloat()
        scheduleValidation()
    }

    /** The press area of the HUD's buttons: the line where the HUD meets the landscape. */
    fun getButtonPressArea(): ObservableInt = hudReadConflict

    /** The UI's main screen is this landscape screen. */
    fun getMainScreen(): LandscapeHud = this

    fun setHeight(value: Int) {
        height = value.toFloat()
        scheduleValidation()
    }

    /** The header's location button follows the location switches; a screen without a header (tablet, TV) has none. */
    fun getLocationSwitcher(): header.HeaderLocationButton? = if (this::header.isInitialized) header.actionsView else null

    /** [listener] hears whether popups are shown, each time that changes. */
    override fun addListener(listener: ui.ItemSource.Listener) {
        // Each call adds another handler, and nothing here removes it. Each handler reports
        // hasPopups() at dispatch time.
        onPopupVisibilityChange.add { listener.onChange(hasPopups()) }
    }

    val isRegularLayout: Boolean get() = window.mode == AppWindow.Mode.REGULAR

    /**
     * The count rises before start and falls once when the message finishes. Two overlapping
     * messages take the count 0→1→2→1→0, so visibility is announced only at the first and last
     * steps.
     */
    fun showMessage(text: String) {
        val message = createFloatingMessage(text)
        message.onFinish.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                popupCount--
            }
        })
        popupCount += 1
        message.start()
    }

    /**
     * The horizon is converted from the landscape container's space, through global space, into
     * this container's space. The message centers at landscapeOffset and moves 20% toward a
     * horizon lying lower. For example, offset 100 and horizon 600 give a centerY of 200. A
     * missing scheme color is logged with the scheme properties and then thrown.
     */
    private fun createFloatingMessage(text: String): FloatingMessage {
        val uiManager = view.stage.buffers
        val theme = uiManager.requireRootControl
        val landscapeView = landscape.getView()
        val container = landscapeView.landscapeHolder.getContainer()
        val point = Vec2(0f, landscapeView.horizonHeight.toFloat())
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val horizonY = point[1]
        val message = FloatingMessage(theme, this)
        message.centerX = width / 2f
        message.centerY = landscapeOffset
        if (!horizonY.isNaN()) {
            val top = landscapeOffset
            if (top < horizonY) {
                // Shift the message a little towards the horizon
                message.centerY = top + (horizonY - top) * 0.2f
            }
        }
        message.alignment = 1
        message.minScale = 1.2f
        message.maxScale = 2.4f
        message.lifetimeMs = 4000L
        val alpha = uiManager.getValue("alpha") as Float
        val color = uiManager.getValue("color")
        if (color == null) {
            CrashLog.put("scheme", uiManager.properties.toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        message.color = color as Int
        message.alpha = alpha
        val textField = message.textField
        textField.text = text
        textField.maxWidth = 600 * uiManager.density
        val part = landscape.getView().landscapeHolder
        // The landscape holder fades to alpha 0 over 1000 ms while the message shows. When the
        // message starts closing, it fades back to 1 over 2000 ms, unless the screen was disposed
        // by then.
        val fadeOut = part.alphaAnimator
        fadeOut.setFloatValue(0f)
        fadeOut.setDuration(1000L)
        fadeOut.reset()
        message.onCloseStart.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed) {
                    val fadeIn = part.alphaAnimator
                    fadeIn.setFloatValue(1f)
                    fadeIn.setDuration(2000L)
                    fadeIn.reset()
                }
            }
        })
        return message
    }

    /**
     * The emitter area runs from landscapeOffset down to the horizon, when the horizon lies lower.
     * It is then grown to at least 200 × density, centered. With density 2 and an area height of
     * 300, top moves up by 50 and the height becomes 400.
     */
    fun createHeartEmitter(): SparkEmitter {
        val areaWidth = width
        var areaHeight = height
        var top = landscapeOffset
        val landscapeView = landscape.getView()
        val container = landscapeView.landscapeHolder.getContainer()
        val point = Vec2()
        point.components[1] = landscapeView.horizonHeight.toFloat()
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val horizonY = point[1]
        if (!horizonY.isNaN() && landscapeOffset < horizonY) {
            areaHeight = horizonY - top
        }
        val currentStage = checkNotNull(stage)
        val dpiScale = currentStage.buffers.density
        val minHeight = 200 * dpiScale
        if (areaHeight < minHeight) {
            top -= (minHeight - areaHeight) / 2
            areaHeight = minHeight
        }
        val emitter = SparkEmitter(landscapeController.context)
        emitter.sparkSymbol = "Heart"
        emitter.x = 0f
        emitter.y = top
        emitter.width = areaWidth
        emitter.height = areaHeight
        val symbols = checkNotNull(LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree)
        // The particle is created only to read its width. The start scale makes a spark 20 ×
        // density wide, and each spark ends at twice that scale.
        val particle = symbols.createDisplayObject(emitter.sparkSymbol)
        emitter.scaleStart = 20 * dpiScale / (particle as Sprite).width
        emitter.scaleEnd = emitter.scaleStart * 2f
        // Sparks are fainter by day (0.15) than otherwise (0.45).
        emitter.alphaMultiplier = if (landscapeContext.light.isDaytime()) 0.15f else 0.45f
        emitter.initialDelay = 6000L
        emitter.maxSparkCount = 7
        return emitter
    }

    /**
     * The inspector follows the swipe only when all three hold: the device is not a phone in
     * landscape orientation, the inspector is visible or animating, and its full mode differs from
     * the target. Its progress starts from the running animation's progress if there is one. The
     * forecast and time bar stop taking input until onHudTransitionEnd.
     */
    fun onHudTransitionStart(start: Float, expand: Boolean) {
        val stage = requireStage()
        transitionStart = start
        val portrait = stage.isPortrait
        val canAnimate = !(Device.isPhone && !portrait)
        val folder = inspectorFolderController.inspectorView
        transitioning = canAnimate &&
            (inspectorFolderController.isAnimating() || UiOptions.Hud.inspector.isVisible) &&
            folder.getFullMode() != expand
        if (transitioning) {
            if (!expand) {
                folder.collapse()
            }
            inspectorStartProgress = if (folder.getFullMode()) 1f else 0f
            if (inspectorFolderController.isAnimating()) {
                inspectorStartProgress = inspectorFolderController.progress
            }
            inspectorFolderController.prepareLayout(expand)
        }
        forecastPanelController.view.isInteractive = false
        timeBarController.timeBar.isInteractive = false
        // Outside TV and hudMode 2, the actions row is shown but not interactive so it can fade
        // with the swipe.
        if (!Device.isTv() && window.hudMode != 2) {
            actionsContainer.isInteractive = false
            actionsContainer.isVisible = true
        }
    }

    open fun onHudTransitionProgress(progress: Float) {
        timeBarController.timeBar.timeBarCursor.setFade(progress)
        timeBarController.timeBar.alpha = progress
        forecastPanelController.view.alpha = progress
        if (!Device.isTv()) {
            actionsContainer.alpha = progress
        }
        val cloudPanel = cloudPanel
        if (cloudPanel != null && cloudPanel.isVisible) {
            cloudPanel.alpha = progress
        }
        if (transitioning) {
            // The inspector's progress is clamp(inspectorStartProgress + progress −
            // transitionStart, 0, 1). For example, start 0, transitionStart 0.2 and progress 0.7
            // give 0.5.
            val inspectorProgress = 1f.coerceAtMost(0f.coerceAtLeast(inspectorStartProgress + progress - transitionStart))
            inspectorFolderController.progress = inspectorProgress
        }
    }

    fun onHudTransitionEnd(progress: Float) {
        val inspectorProgress = inspectorFolderController.progress
        // If the inspector stopped exactly at 0 or 1, the transition is finished. Otherwise it
        // animates to the nearer end, expanding above 0.5.
        val expand = inspectorProgress > 0.5
        if (transitioning) {
            transitioning = false
            if (inspectorProgress == 0f || inspectorProgress == 1f) {
                inspectorFolderController.finishTransition()
            } else {
                inspectorFolderController.startAnimation(expand)
            }
        }
        forecastPanelController.view.isInteractive = true
        timeBarController.timeBar.isInteractive = true
        if (!Device.isTv() && window.hudMode != 2) {
            actionsContainer.isInteractive = true
            // The actions row stays visible only if the swipe ended past halfway.
            actionsContainer.isVisible = progress > 0.5f
        }
    }

    /**
     * The first move snaps hud.y to the target as the animator is created. Every move, that first
     * one included, then retargets the animator, ending a running animation before reset restarts
     * it over 250 ms. A repeated target is ignored.
     */
    protected fun moveHudTo(y: Float) {
        if (hudPosition == y) {
            return
        }
        hudPosition = y
        var animator = hudAnimation
        if (animator == null) {
            animator = createYAnimator(hud)
            animator.setDuration(250L)
            hudAnimation = animator
            hud.y = y
        }
        animator.setFloatValues(y)
        if (animator.isRunning) {
            animator.end()
        }
        animator.reset()
    }

    /**
     * The button goes into actionsContainer and uses hudReadConflict as its press area, so it
     * needs load to have set barMargin and created hudReadConflict.
     */
    protected fun createRoundButton(position: Int): RsButton {
        val dpiScale = requireStage().buffers.density
        val button = RsButton()
        val atlas = requireStage().requireRoot
        button.setSkinName("round-button")
        button.clicked.addListener(buttonPressListener)
        actionsContainer.addChild(button)
        button.setFocusRequested(true)
        button.setIcon(atlas.getBitmapOrThrow("ic_more_vert_white_24dp"))
        val padding = 4 * dpiScale
        button.setPadding(padding)
        button.setPressArea(hudReadConflict)
        return button
    }

    protected fun requireDirectionArrow(): GradientCover {
        var arrow = directionArrow
        if (arrow == null) {
            arrow = GradientCover()
            arrow.setDirection(3)
            directionArrow = arrow
        }
        return arrow
    }

    /**
     * The default of null makes the up and down arrow keys do nothing here; subclasses return a
     * root to enable them.
     */
    protected open fun findFocusRoot(): DisplayObject? {
        return null
    }

    private fun focusRoot(): DisplayObject? {
        return findFocusRoot()
    }

    /**
     * The event is marked consumed only if the action handler reports that it handled the double
     * touch.
     */
    private fun onDoubleTouch(e: Event?) {
        val handled = view.actionHandler.handleDoubleTouch()
        (e as Event).consumed = handled
    }

    /**
     * Only unconsumed ACTION_DOWN events are handled; key releases and events already consumed are
     * ignored.
     */
    private fun onKey(e: RsKeyEvent) {
        val keyCode = e.keyCode
        val action = e.action
        if (!e.consumed && action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> onKeyUp(e)
                KeyEvent.KEYCODE_DPAD_DOWN -> onKeyDown(e)
                // The grave key runs the tester, like the test button.
                KeyEvent.KEYCODE_GRAVE -> mainThreadController().post {
                    window.tester.run()
                }
            }
        }
    }

    /**
     * When the time bar has focus, the landscape button is flagged and the event is consumed.
     * Otherwise, with a focus root, the live button is flagged if visible, and the event is
     * consumed either way.
     */
    private fun onKeyDown(e: RsKeyEvent) {
        if (timeBarController.timeBar.isFocused) {
            landscapeButton.setInteractiveFlag(true)
            e.consumed = true
            return
        }
        if (focusRoot() != null) {
            if (liveButtonController.button.isVisible) {
                liveButtonController.button.setInteractiveFlag(true)
            }
            e.consumed = true
        }
    }

    /**
     * With a focus root, the time bar is flagged and the event consumed; without one, the event
     * passes on.
     */
    private fun onKeyUp(e: RsKeyEvent) {
        if (focusRoot() != null) {
            timeBarController.timeBar.setInteractiveFlag(true)
            e.consumed = true
        }
    }

    /**
     * The payload is ignored; any inset change just schedules a relayout.
     */
    private fun onSafeInsetsChange(value: Any?) {
        scheduleValidation()
    }

    private fun onWindowModeChange(value: Any?) {
        scheduleValidation()
    }

    /** Lies below the HUD's header; the inspector folder goes in at its index. */
    var underlayContainer = DisplayObjectContainerX()

    /**
     * Read through isFirstLayout, which clears it on the first read.
     */
    private var firstLayout = true

    /** True on the screen's first layout only: reading it ends that turn. */
    protected val isFirstLayout: Boolean
        get() = firstLayout.also { firstLayout = false }

    private var panelsTop = 0f

    /** Where the side panels start, below the header, as the last layout put it. */
    fun setPanelsTop(y: Float) {
        panelsTop = y
    }

    val moonCompassController = MoonCompassController()

    val noticeController = NoticeController()

    companion object
}
