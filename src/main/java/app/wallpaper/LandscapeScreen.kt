/*
 * Hosts one wallpaper landscape. setLandscape builds the landscape nest, its WallpaperController,
 * the hud with panel and selection indicator, the mirror and the UI scheme model, and wires
 * listeners that schedule a new validation when panel visibility, panel state or the landscape
 * change. Subclasses lay everything out in onValidate and supply the inspector through
 * createInspectorController. Shared state such as maxOffset, isPreview, the lazily made dark glass
 * and top cover, and the container's vertical offset lives here for them.
 */
package app.wallpaper

import android.content.Intent
import animation.ValueAnimator2
import app.devtools.WallpaperLandscapePanel
import app.indicators.LandscapePanel
import app.indicators.TopCoverRenderable
import app.input.ScaleBar
import insets.EdgeInsetsHelper
import app.landscape4.LandscapeChangeEvent
import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.property.DisplayProperties
import runtime.AppRuntime
import app.thunder.LandscapeContext
import app.track.UiBox
import app.ui.control.NanoMonitor
import app.ui.control.RsControl
import app.util.AppContextHolder
import app.util.Clock
import app.util.GuideGate
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.log
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import theme.attributes.UiSchemeModel
import yo.host.ui.alarm.AlarmListActivity
import yo.wallpaper.Wallpaper

abstract class LandscapeScreen(engine: Wallpaper.WallpaperEngine) : UiBox() {
    @JvmField
    var engine: Wallpaper.WallpaperEngine
    @JvmField
    protected var container: DisplayObjectContainer = DisplayObjectContainer()
    /**
     * Vertical fade: vertices 0 and 1 are fully transparent, 2 and 3 opaque black (-0x1000000 is
     * 0xFF000000 as a signed Int).
     */
    protected var bottomCover: ColorRectangle = ColorRectangle()
    private var topCover: TopCoverRenderable? = null
    @JvmField
    protected var darkGlass: ColorRectangle? = null
    protected lateinit var nanoMonitor: NanoMonitor
    /**
     * Mirror depth in pixels, written by the subclass layout and used for the panel offset and the
     * bottom margin.
     */
    @JvmField
    protected var maxOffset = 0
    /**
     * Last value passed to setPanelOffset; an equal value is ignored.
     */
    private var panelOffset = 0f
    private var panelOffsetTween: ValueAnimator2? = null
    @JvmField
    protected var backgroundColor = 0
    protected lateinit var mirror: ScaleBar
    private lateinit var uiSchemeController: UiSchemeModel
    /**
     * Kept as fields so that the same instances can be removed in doBeforeChildrenDispose.
     */
    private val visibleChangeListener: ChangeListener<Boolean>
    private val panelListener: ChangeListener<Event>
    private val onLandscapeChanged: (LandscapeChangeEvent) -> Unit
    private val darkGlassListener: ChangeListener<DeltaEvent>
    @JvmField
    protected var isPreview = false
    /**
     * Set only by setLandscape; until then onValidate does nothing and disposal skips the listener
     * and controller teardown.
     */
    private var isAttached = false
    private var isActive = false

    /**
     * Here is high-level control of the landscape
     */
    lateinit var landscapeController: WallpaperController
    val nest get() = landscapeController
    private lateinit var landscapeNest: LandscapeView3
    protected lateinit var hud: RsControl
    protected lateinit var landscapePanel: LandscapePanel
    protected lateinit var selectionIndicator: ActorSlot


    init {
        this.engine = engine
        bottomCover.name = "bottom_cover"
        bottomCover.setVertexArgb(0, 0x00000000)
        bottomCover.setVertexArgb(1, 0x00000000)
        bottomCover.setVertexArgb(2, -0x1000000)
        bottomCover.setVertexArgb(3, -0x1000000)
        this.visibleChangeListener = object : ChangeListener<Boolean> {
            override fun onEvent(value: Boolean) {
                scheduleValidation()
            }
        }
        this.panelListener = object : ChangeListener<Event> {
            override fun onEvent(value: Event) {
                scheduleValidation()
            }
        }

        // Like the visibility and panel listeners, a landscape change just schedules a new layout
        // pass.
        this.onLandscapeChanged = { _ ->
            scheduleValidation()
        }

        // Refreshes the alpha only once the dark glass has been created.
        this.darkGlassListener = object : ChangeListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                if (darkGlass != null) {
                    updateDarkGlass(darkGlass!!)
                }
            }
        }
    }

    /**
     * Order matters: landscapeNest comes first because the controller, mirror, panel and UI scheme
     * model all take it, and landscapeController must exist before landscapeContext is read. The
     * screen must already be on a stage, because checkNotNull(stage) throws otherwise; startScreen
     * adds it before calling this.
     */
    fun setLandscape(landscape: LandscapeView2) {
        landscapeNest = LandscapeView3(engine.landscapeContext)
        landscapeNest.changed.add(onLandscapeChanged)
        log("Wallpaper, landscapeNest=" + landscapeNest)
        landscapeController = WallpaperController(engine, landscapeNest, engine.landscapeContext)
        landscapeController.attachLandscape(landscape)
        // Opening the alarm list is posted to the main thread rather than run in place.
        landscapeController.landscapeProvider.provider = {
            openAlarmListDeferred()
        }
        isAttached = true
        addChild(container)
        nanoMonitor = NanoMonitor()
        Clock.mainThread().post {
            checkDisposed(this)
        }
        backgroundColor = EdgeInsetsHelper.colorFor(AppRuntime.instance.getConfig())
        container.addChild(landscapeNest)
        hud = RsControl()
        addChild(hud)
        selectionIndicator = ActorSlot(this)
        DisplayUtil.nestChild(
            hud,
            selectionIndicator,
            true
        )
        mirror = ScaleBar()
        // The mirror draws from landscapeNest but is nested into the container only by the
        // subclass layout.
        mirror.setTarget(landscapeNest)

        landscapePanel = WallpaperLandscapePanel(landscapeNest)
        hud.addChild(landscapePanel)
        landscapePanel.onVisibleChange.addListener(this.visibleChangeListener)
        landscapePanel.changeEvent.addListener(this.panelListener)

        landscapeContext.onChange.addListener(darkGlassListener)

        // The subclass's inspector controller is made after the hud exists.
        createInspectorController()

        val currentStage = checkNotNull(this.stage)
        val uiManager = currentStage.buffers
        val controller = UiSchemeModel(uiManager, landscapeNest).also { it.attach() }
        uiSchemeController = controller

        threadController.getQueue().flush()
    }

    protected abstract fun createInspectorController()

    override fun doBeforeChildrenDispose() {
        // Runs only after setLandscape, since these lateinit fields would throw
        // UninitializedPropertyAccessException if read earlier; listeners are removed before the
        // controller is disposed.
        if (isAttached) {
            landscapeNest.changed.remove(onLandscapeChanged)
            landscapePanel.onVisibleChange.removeListener(this.visibleChangeListener)
            landscapePanel.changeEvent.removeListener(this.panelListener)
            landscapeContext.onChange.removeListener(darkGlassListener)

            uiSchemeController.detach()
        }
        if (isAttached) {
            landscapeController.dispose()
        }
    }

    /**
     * A repeated value is ignored; a change triggers a new layout.
     */
    fun setPreview(value: Boolean) {
        if (isPreview == value) return
        isPreview = value
        scheduleValidation()
    }

    /**
     * With a renderable renderer, y moves at once and a frame is requested. Otherwise the first
     * call creates a 250 ms y animator and sets y directly; later calls give the animator the new
     * target, end it if running and reset it.
     */
    protected fun setPanelOffset(value: Float) {
        if (panelOffset == value) return
        panelOffset = value
        val renderer = requireStage().renderer
        if (renderer.isRenderable) {
            container.y = value
            renderer.requestFrame()
        } else {
            var t = panelOffsetTween
            if (t == null) {
                t = DisplayProperties.yProperty(container)
                t.setDuration(250)
                panelOffsetTween = t
                container.y = value
            } else {
                t.setFloatValues(value)
                if (t.isRunning) t.end()
                t.reset()
            }
        }
    }

    /**
     * Reads landscapeController, so it throws before setLandscape.
     */
    val landscapeContext: LandscapeContext
        get() = landscapeController.context

    val landscape: LandscapeView2
        get() = landscapeNest.landscape

    protected fun isLandscapeAttached(): Boolean {
        return isAttached
    }

    /**
     * Pausing and resuming the landscape is skipped when the state does not change, keeping calls
     * paired.
     * The engine calls it as it turns visible or hidden (not UiBox's setActive, which the stage
     * calls when the screen is added, before setLandscape).
     */
    fun setLandscapeActive(value: Boolean) {
        if (isActive == value) return
        isActive = value
        if (value) {
            landscapeNest.appear()
        } else {
            landscapeNest.disappear()
        }
        scheduleValidation()
    }

    /**
     * Created once with the same translucent black on all four vertices, so it tints evenly;
     * updateDarkGlass sets its alpha.
     */
    protected fun getDarkGlass(): ColorRectangle {
        if (darkGlass == null) {
            darkGlass = ColorRectangle()
            darkGlass!!.name = "darkGlass"
            darkGlass!!.setVertexArgb(0, 0x60000000)
            darkGlass!!.setVertexArgb(1, 0x60000000)
            darkGlass!!.setVertexArgb(2, 0x60000000)
            darkGlass!!.setVertexArgb(3, 0x60000000)
        }
        return darkGlass!!
    }

    protected fun getTopCover(): TopCoverRenderable {
        if (topCover == null) {
            topCover = TopCoverRenderable()
            topCover!!.name = "top_cover"
        }
        return topCover!!
    }

    protected fun updateDarkGlass(darkGlass: ColorRectangle) {
        val model = landscapeContext.model
        val moment = model.moment
        // The moment state value goes to GuideGate.map with input range 3 to 5 and output range 0
        // to 1, and the result becomes the alpha.
        val progress = moment.state.value
        val value =
            GuideGate.map(progress.toFloat(), 3F, 5F, 0f, 1f)
        darkGlass.alpha = value
    }

    /**
     * Null counts as not static, while a landscape without info throws IllegalStateException. Only
     * the two listed ids are static, which disables the mirror in the subclass layout.
     */
    protected fun isStaticLandscape(landscape: LandscapeView2?): Boolean {
        if (landscape == null) return false
        val id = checkNotNull(landscape.getInfo()).id
        return "com.yowindow.sky" == id || "com.yowindow.ocean" == id
    }

    companion object {
        private fun openAlarmListDeferred() {
            Clock.mainThread().post { openAlarmList() }
        }

        private fun openAlarmList() {
            val instance = AppContextHolder
            val intent =
                Intent(
                    instance.getContext(),
                    AlarmListActivity::class.java
                )
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            instance.getContext().startActivity(intent)
        }

        // Runs on the main thread after attaching; does nothing beyond the disposal check.
        private fun checkDisposed(screen: LandscapeScreen) {
            if (screen.isDisposed) return
        }
    }
}
