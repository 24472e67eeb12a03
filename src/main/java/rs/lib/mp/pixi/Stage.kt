/*
 * Root container of a scene, bound to one renderer and registered in the companion's map under its
 * thread key, so Locator.current finds the stage for the calling thread. Construction also starts
 * a timer whose ticks are re-sent through tickEvents. The interaction manager, texture manager,
 * render context and control manager are made lazily on first use. setSize keeps width, height and
 * orientation and announces changes, and doDispose unregisters the stage and tears these services
 * down.
 */
package rs.lib.mp.pixi

import app.color.ColorVectors
import app.ui.control.ControlManager
import render.RenderContext
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import spine.bridge.SpineNativeProvider
import app.time.Timer
import app.track.BoxManager
import app.util.Clock

abstract class Stage(val renderer: Stage2) : DisplayObjectContainer() {
    val requireRoot: UiAtlas get() = root ?: throw IllegalStateException("Required value was null.")

    private var root: UiAtlas? = null

    private var worldTime = 0L

    /**
     * Dispatches orientationChanged only on a real change, so repeated setSize calls with the same
     * shape stay silent.
     */
    var isPortrait: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            orientationChanged.dispatch(null)
        }

    private var width: Int = 0
    private var height: Int = 0

    val glSurfaceEvents = EventDispatcher<GlSurfaceEvent>()

    val glContextEvents = EventDispatcher<SourceStatus>()

    val orientationChanged = EventDispatcher<Any?>()

    /** Whether the HUD may show the full inspector; no file shows when it may not. */
    fun isFullModeAllowed(): Boolean = true

    /**
     * Portrait maps to 1 and landscape to 2.
     */
    val orientation: Int
        get() = if (isPortrait) {
            1
        } else {
            2
        }

    /**
     * Key under which this stage sits in the locator map (the thread it runs on); removed again in
     * doDispose.
     */
    private val stageId = threadController

    /**
     * Forwards each timer tick to tickEvents with a null payload.
     */
    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            tickEvents.dispatch(null)
        }
    }


    private val timer = Timer(43200000L)


    private fun createEventDispatcher(stage: Stage): InteractionManager {
        return InteractionManager(stage)
    }

    private fun createBuffers(stage: Stage): ControlManager = ControlManager(stage)
    private fun createTextures(stage: Stage): BoxManager = BoxManager(stage)

    private fun createRenderContext(stage: Stage): RenderContext = RenderContextFactory.createRenderContext(stage.renderer)

    interface StageFactory {
        fun create(renderer: Stage2): Stage
    }

    val translation = ColorVectors.createVector()
    val scale4 = ColorVectors.createVector()
    val rotation3 = ColorVectors.createVector()

    @JvmField
    var sizeChanged = EventDispatcher<Any?>()

    val frameEvents = EventDispatcher<KeyEvent>()

    val tickEvents = EventDispatcher<Any?>()

    private var backgroundColor = 0

    val backgroundRgb = floatArrayOf(0f, 0f, 0f)

    /**
     * Splits 0xRRGGBB into 0..1 channels and ignores any alpha bits; e.g. 0x336699 gives
     * 51/255=0.2, 102/255=0.4 and 153/255=0.6.
     */
    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        backgroundRgb[0] = (color and 0xff0000).shr(16) / 255f
        backgroundRgb[1] = (color and 0x00ff00).shr(8) / 255f
        backgroundRgb[2] = (color and 0x0000ff) / 255f
    }

    fun dispatchGlContextEvent(glEvent: SourceStatus) {
        glContextEvents.dispatch(glEvent)
    }

    fun dispatchGlSurfaceEvent(glEvent: GlSurfaceEvent) {
        glSurfaceEvents.dispatch(glEvent)
    }

    fun dispatchRsEvent(rsEvent: PointerEvent, time: Long) {
        eventDispatcher.onTouchEvent(rsEvent, time)
    }

    /**
     * These four lazy services are created on first access, so doDispose will create any that were
     * never used before disposing them.
     */
    val eventDispatcher: InteractionManager by lazy { createEventDispatcher(this) }

    val textures: BoxManager by lazy { createTextures(this) }
    val renderContext: RenderContext by lazy { createRenderContext(this) }
    val buffers: ControlManager by lazy { createBuffers(this) }
    val uiManager: ControlManager get() = buffers

    /** The screen's measures (its density), as a street reads them. */
    fun getMetrics(): ControlManager = buffers

    /**
     * stageId, tickListener and timer are declared above, so they are already set when this block
     * registers the stage and starts the timer.
     */
    init {
        stages[stageId] = this
        stage = this
        timer.onTick.add(tickListener)
        timer.start()
        isInteractive = true
    }


    /**
     * Each added or removed child gets its stage root set to this stage or cleared.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.setStageRoot(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.setStageRoot(this)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.setStageRoot(null)
    }

    /**
     * Removes the stage from the locator first, so Locator.current on this thread throws from then
     * on.
     */
    override fun doDispose() {
        stages.remove(stageId)
        renderContext.dispose()
        this.root?.disposeTexture()
        this.root = null
        buffers.dispose()
        textures.cancelPending()
        timer.onTick.remove(tickListener)
        timer.stop()
    }

    fun getWorldTime(): Long = worldTime

    fun setWorldTime(time: Long) {
        worldTime = time
    }

    /**
     * Steps the physics world with worldTime and time/1000, then updates the children; the child
     * count is read once before the loop.
     */
    override fun frameUpdate(time: Long) {
        val native = SpineNativeProvider.getNative().getPhysics()
        native.updateWorld(worldTime, (time / 1000f))
        var i = 0
        val n = children.size
        while (i < n) {
            (children[i] as DisplayObject).frameUpdate(time)
            i++
        }
    }

    /**
     * The render context is given the same root, which doDispose later releases.
     */
    fun setRoot(root: UiAtlas) {
        this.root = root
        renderContext.attachRoot(root)
    }

    companion object Locator {
        /**
         * Keyed by thread controller; a thread with no registered stage makes current throw
         * IllegalStateException.
         */
        private val stages = java.util.concurrent.ConcurrentHashMap<rs.core.thread.ThreadController, Stage>()

        /** The stage of the calling thread. */
        val current: Stage
            get() = stages[Clock.threadController()] ?: throw IllegalStateException("Required value was null.")
        /**
         * Both are plain aliases of current.
         */
        fun getInstance(): Stage = current
        fun instance(): Stage = current
    }

    fun getWidth(): Int = width

    /** A new colour transform (no tint) for a figure to fill and take. */
    fun createColorTransform(): FloatArray = app.color.ColorVectors.createVector()

    /** Dispatched when the renderer's GL surface is (re)created, so content can load its textures again. */
    val onRendererReady: rs.core.event.EventDispatcher2
        get() = renderer.onSurfaceCreated

    /** A fresh colour transform to fill (HedgeRow tints its items with one). */
    fun colorTransform(): FloatArray = ColorVectors.createVector()

    fun getStageWidth(): Int = width

    // the renderer's frame clock (MouseSpawner's timer ticks by it)
    val ticker: timer.FrameTimer
        get() = renderer.frameTimer

    /** The stage's UI content: its control manager. */
    fun getContent(): app.ui.control.ControlManager = buffers

    val onResize get() = sizeChanged

    fun getHeight(): Int = height

    /**
     * Returns early when the size is unchanged. A square counts as portrait, e.g. 800x800 sets
     * isPortrait true and 1080x1920 gives orientation 1. orientationChanged fires before
     * sizeChanged.
     */
    fun setSize(w: Int, h: Int) {
        if (width == w && height == h) return
        width = w
        height = h
        isPortrait = w <= h
        sizeChanged.dispatch(null)
    }
}
