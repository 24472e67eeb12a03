/*
 * Base view of a landscape that ties its info, context, stage and screen view to a tree of parts
 * under rootPart. The owner calls initialize with a context and info, then attach and detach to
 * hook and unhook change listeners on the info, context and stage; each listener forwards deltas
 * or refreshes into rootPart. Play and idle state together decide whether rootPart is active. A
 * counter of season loads fires onSeasonLoaded on reaching zero, and content-load errors are
 * parked until flushPendingEvents retries them. Disposal tears down rootPart first and later the
 * physics world whose handle is kept on the stage.
 */
package app.landscape4

import app.gl.ChartTransform
import app.color.ColorVectors
import app.util.Clock
import view.ViewManager
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.log
import rs.core.severe
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent as InputEvent
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import spine.bridge.SpineNativeProvider
import time.TimeUtils
import ui.easing.ContextPart
import landscape.RootPart
import spine.bridge.PhysicsWorld
import yo.lib.mp.gl.core.YoStage
import app.thunder.LandscapeContext
import app.thunder.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.ui.LandscapeAction
import rs.core.event.SignalListener

abstract class LandscapeView2 : DisplayObjectContainer() {
    private var label: String? = null
    private var transform: LandscapeTransform? = null
    /**
     * Counts outstanding season loads; decrementSeasonLoadRequests throws if the count goes below
     * zero.
     */
    private var seasonLoadRequests = 0
    /**
     * Clock time of the last onActive; onIdle compares it with idleTimeout.
     */
    var lastActiveTime = 0L
        private set
    private var info: LandscapeInfo? = null
    /**
     * Set in initialize; reading it earlier throws, as does every getter here that goes through
     * it.
     */
    lateinit var context: LandscapeContext

    /** The landscape's context (the village's actors read it so). */
    @JvmName("requireContext")
    fun getContext(): LandscapeContext = context

    // The context's model and season as the walking horses read them.
    val model get() = context.model
    val seasonState get() = context.seasonState

    /** Fills [ct] with the air's colour at [distance] (the [kind] of light) over a figure of its own [color] (a horse's coat). */
    fun applyColorTransform(ct: FloatArray, distance: Float, kind: String?, color: Int) {
        context.computeColorTransform(ct, distance, kind)
        ColorVectors.multiply(ct, ColorVectors.createVector().also { ColorVectors.setTint(it, color) })
    }

    /** Puts [actor] into [container] at [distanceMeters] (its depth for the colour and the scale it reads). */
    fun addActorAtDistance(container: DisplayObjectContainer, actor: yo.lib.mp.gl.landscape.actor.LandscapeActor, distanceMeters: Float) {
        actor.distanceMeters = distanceMeters
        container.addChild(actor)
    }
    /**
     * Set by assignStage; stageRoot2 returns its atlas, or null when none was assigned.
     */
    private var atlasLoadTask: TextureAtlasLoadTask? = null
    /**
     * True between attach and detach; onIdle and onActive change rootPart's active state only
     * while it is true.
     */
    private var attached = false
    private var playing = false
    private var idle = false
    /**
     * Set by setView; getView throws while it is null, and findView returns null.
     */
    private var view: LandscapeView? = null
    @JvmField
    protected var localPath: String? = null
    /**
     * Set by initialize; until then isPlay only stores the flag without touching rootPart.
     */
    private var started = false
    /**
     * Created in initialize, disposed and cleared by detach, and recreated by attach when null.
     */
    private var contextPart: ContextPart? = null
    var eventDispatcher = EventDispatcher2()
        private set
    @JvmField
    var changeSignal = EventDispatcher<Any?>()
    @JvmField
    var onSeasonLoaded = EventDispatcher2()
    @JvmField
    var onBeforeUpdate = EventDispatcher2()
    @JvmField
    var onPlayChange = EventDispatcher<Any?>()
    @JvmField
    var onPreFrame = EventDispatcher2()
    @JvmField
    var onLayout = EventDispatcher2()
    private val bounds: WallpaperColorsHolder = WallpaperColorsHolder()
    /**
     * -1 means no size yet, and getOrientation then returns 0; setViewSize never stores 0.
     */
    private var viewWidth = -1
    private var viewHeight = -1
    /**
     * -1 means no override, so effectiveHeight falls back to viewHeight.
     */
    private var overrideHeight = -1
    /**
     * Holds error results from contentWatcher until flushPendingEvents retries them; null entries
     * are skipped there.
     */
    private var pendingEvents = ArrayList<TaskResult?>()

    private val pendingEventListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            pendingEvents.add(value)
            value.consume()
        }
    }

    private val actions: Array<LandscapeAction> = emptyArray()

    @Suppress("UNUSED")
    var isPlay: Boolean
        get() = playing
        set(play) {
            // An unchanged value returns at once, with no dispatch.
            if (playing == play) return
            playing = play
            // Before initialize or after disposal only the flag changes. Otherwise rootPart is
            // active only when playing and not idle.
            if (!started || isDisposed) return
            rootPart.setActive(play && !idle)
            doPlayChange(play)
            onPlayChange.dispatch(null)
        }

    init {
        // rootPart is not yet initialized here; the setter returns at its first check because
        // playing is already false.
        isPlay = false
    }

    @JvmField
    val rootPart = RootPart(this)
    private val viewsPart = BaseScreen("views")

    init {
        rootPart.addChild(viewsPart)
        name = "landscape"
    }

    val contentWatcher = LoadTask()

    /** The task that watches the landscape's content loads (errors, progress, finish). */
    fun getContentTask(): LoadTask = contentWatcher

    init {
        contentWatcher.name = "Landscape content watcher"
        // Errors from its children reach pendingEventListener, which parks them in pendingEvents.
        contentWatcher.isWatcher = true
        contentWatcher.onErrorSignal.add(pendingEventListener)
    }

    private val creationTrace = Exception()
    /**
     * setView hooks this onto the current view's primaryUpdater, so onPreFrame is dispatched
     * whenever that updater signals.
     */
    private val preFrameCallback = SignalListener { onPreFrame.dispatch() }

    private val landscapeChangeListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            // Both casts throw if the info dispatches anything other than a DeltaEvent holding a
            // LandscapeInfoDelta. The subclass hook sees the delta before rootPart does.
            val event = value as DeltaEvent
            val delta = event.delta as LandscapeInfoDelta
            onInfoChanged(delta)
            rootPart.applyLandscapeDelta(delta)
        }
    }

    private val contextChangeListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            // onContentReady runs on every context change, before rootPart applies the delta.
            onContentReady()
            rootPart.applyDelta(delta)
        }
    }

    private val stageListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // Hooked to the stage's sizeChanged between attach and detach.
            rootPart.refreshTree()
        }
    }

    @Suppress("UNUSED")
    open val horizonY: Int
        get() {
            val scene = getView().landscapeHolder
            val container = scene.getContainer()
            val y = container.y
            val scale = getView().height2 * container.scale
            // The result is the container's y plus view height times its scale: y=100, height2=800
            // and scale=0.5 give 500.
            return (y + scale).toInt()
        }

    fun getBounds(): WallpaperColorsHolder {
        return bounds
    }

    val height: Int
        get() = getView().height2

    /** Places the view again from its info's horizon level. */
    fun updateHorizon() = getView().updatePositionNow()

    fun getInfo(): LandscapeInfo? {
        return info
    }

    /** The climate the landscape's seasons are named in; no landscape names one, so none (the default, continental). */
    fun climateId(): String? = null

    /** How far the landscape is covered (a house window takes taps up to 0.7); nothing covers it here, so 0 (README). */
    fun getLevel(): Float = 0f

    /** The landscape's view settings; nothing shown sets clipToGround (cut at the horizon), so it stays off (README). */
    class Settings {
        var clipToGround = false
    }

    private val settings = Settings()

    fun getSettings(): Settings = settings

    val scene: LandscapeScreen
        get() = getView().landscapeHolder

    /** The air's haze and the weather's effects on it, as the sun's glow reads them (the context's). */
    val haze: LandscapeContext.Mist
        get() = context.mist
    val weatherEffects: LandscapeContext.WeatherEffects
        get() = context.weatherEffects

    fun getOrientation(): Int {
        val w = viewWidth
        if (w != -1) {
            val h = viewHeight
            if (h != -1) {
                // Gives portrait (1) only when the view is strictly narrower than tall, e.g.
                // 1080x1920 gives 1; a square or wider view gives 2.
                return if (w < h) 1 else 2
            }
        }
        return 0
    }

    val cameraController: ViewManager
        get() = getView().viewManager

    val stageRoot2: TextureAtlas?
        get() = atlasLoadTask?.getAtlas()

    fun getTransform(): LandscapeTransform? {
        return transform
    }

    fun getView(): LandscapeView {
        return view ?: throw IllegalStateException("Required value was null.")
    }

    /** The view, none before the landscape sets it. */
    fun findView(): LandscapeView? = view

    fun getViewsPart(): BaseScreen {
        return viewsPart
    }

    fun getViewHeight(): Int {
        return viewHeight
    }

    fun getViewWidth(): Int {
        return viewWidth
    }

    val stageWidth: Int
        get() = getView().width2

    fun requireYoStage(): YoStage {
        return stage as YoStage
    }

    fun hasPendingEvents(): Boolean {
        return pendingEvents.size != 0
    }

    fun initialize(context: LandscapeContext, info: LandscapeInfo) {
        // Must run on the landscape's thread. started is set first so that later isPlay changes
        // reach rootPart.
        threadController.checkThread()
        started = true
        // The stage must be set before initPhysicsWorld, which reads the world handle from it as a
        // YoStage.
        stage = context.stage
        this.context = context
        setInfo(info)
        localPath = info.localPath
        initPhysicsWorld()
        // Subclass setup runs before rootPart.init, and eventDispatcher fires only after both.
        doInit()
        rootPart.init()
        eventDispatcher.dispatch()
        // The context part is added last, after the root has initialized.
        val part = ContextPart(context)
        rootPart.addChild(part)
        contextPart = part
    }

    fun isIdle(): Boolean {
        return idle
    }

    fun isAttached(): Boolean {
        return attached
    }

    fun isStarted(): Boolean {
        return started
    }

    fun hasSeasonLoadRequests(): Boolean {
        return seasonLoadRequests != 0
    }

    fun handleInputEvent(e: InputEvent) {
        onInputEvent(e)
        // The subclass hook gets the event first; rootPart sees it only if that hook left it
        // unconsumed.
        if (!e.consumed) {
            rootPart.dispatchInputEvent(e)
        }
    }

    fun updateRoot() {
        rootPart.refreshTree()
    }

    /**
     * Inserts mc before the first visible child nearer than distance, which keeps a far-to-near
     * order when the children already have one; invisible children are skipped but still counted.
     * With visible children at 100, 50 and 10 m and a distance of 30, the loop stops at index 2,
     * giving 100, 50, 30, 10.
     */
    fun addChildSortedByDistance(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) {
        val children = parent.children
        var index = 0
        for (i in children.indices) {
            val existing = parent.getChildAt(i)
            if (existing.isVisible) {
                var currentDistance = existing.distanceMeters
                if (!existing.pseudoZ.isNaN()) {
                    // A set pseudoZ overrides distanceMeters and is divided by the transition's
                    // scale factor, or by 1 when there is no transition.
                    val ratio = if (getView().hasTransition) getView().getTransition().scaleFactor else 1.0f
                    currentDistance = existing.pseudoZ / ratio
                }
                if (currentDistance < distance) break
            }
            index++
        }
        parent.addChildAt(mc, index)
    }

    fun decrementSeasonLoadRequests() {
        this.seasonLoadRequests--
        val seasonLoadRequests = this.seasonLoadRequests
        if (seasonLoadRequests < 0) {
            // A negative count means more decrements than increments; the exception carries the
            // logger's log.
            throw RuntimeException(("\n    seasonLoadRequestCounter < 0, log...\n    " + MpLogger.log + "\n    ").trimIndent())
        }
        // onSeasonLoaded fires only when the count returns to exactly zero.
        if (seasonLoadRequests != 0) {
            return
        }
        onSeasonLoaded.dispatch()
    }

    fun incrementSeasonLoadRequests() {
        this.seasonLoadRequests++
    }

    override fun doBeforeChildrenDispose() {
        val rootPart = this.rootPart
        // The root part may be disposed only once; a second disposal throws.
        if (rootPart.disposed) {
            throw IllegalStateException("rootPart is already disposed")
        }
        rootPart.dispose()
    }

    override fun doDispose() {
        contentWatcher.onErrorSignal.remove(pendingEventListener)
        val info = this.info
        // Info whose thread controller is the main thread is not disposed here.
        if (info != null && info.threadController != Clock.mainThread()) {
            info.dispose()
        }
        super.doDispose()
        // The physics world is destroyed after the superclass disposal, and the stage's handle is
        // reset to 0 so the next initPhysicsWorld creates a new world.
        val nativePhysicsWorld = SpineNativeProvider.getNative().getPhysics()
        nativePhysicsWorld.destroyWorld(requireYoStage().getWorldTime())
        requireYoStage().setWorldTime(0L)
    }

    protected open fun doPlayChange(isPlay: Boolean) {
    }

    fun resetRoot() {
        rootPart.refreshTree()
    }

    open fun onLoad() {
    }

    /** The folder the landscape's season files are in: its assets. */
    fun getRootDir(): String = requireAssetsUrl()

    @JvmName("stageOrNull")
    fun getStage(): rs.lib.mp.pixi.Stage? = stage

    fun requireAssetsUrl(): String {
        return getAssetsUrl() ?: throw IllegalStateException("Required value was null.")
    }

    @Suppress("UNUSED")
    fun getProjector(): ChartTransform {
        return getView().getTransition()
    }

    /** The landscape's renderer, as the tractor names it. */
    val renderer: Stage2
        @JvmName("rendererOf") get() = getRenderer()

    fun getRenderer(): Stage2 {
        return (stage ?: throw IllegalStateException("Required value was null.")).renderer
    }

    fun requireInfo(): LandscapeInfo {
        return info ?: throw IllegalStateException("Required value was null.")
    }

    fun initPhysicsWorld() {
        val nativePhysicsWorld = SpineNativeProvider.getNative().getPhysics()
        // A world time of 0 means no world exists yet, so one is created and its handle stored on
        // the stage; otherwise the existing world is cleared and reused.
        if (requireYoStage().getWorldTime() == 0L) {
            val worldTime = nativePhysicsWorld.createWorld(9.8f, 0.02f)
            requireYoStage().setWorldTime(worldTime)
        } else {
            nativePhysicsWorld.clearWorld(requireYoStage().getWorldTime())
        }
        // A plane shape is added on every call, to either the new or the cleared world.
        val planeShape = PhysicsWorld.PhysicsWorldDefaults.createBodyWithDefaults(nativePhysicsWorld, requireYoStage().getWorldTime(), 0.0f, 0.0f, 0.0f, 0f, 0f, 0f, 0f, 0f, 0x1f0, null)
        nativePhysicsWorld.addPlaneShape(planeShape, 0.0f)
    }

    @Suppress("UNUSED")
    val effectiveHeight: Int get() {
        return if (this.overrideHeight == -1) this.viewHeight else this.overrideHeight
    }

    protected abstract fun doInit()

    fun onIdle() {
        // Going idle deactivates rootPart while attached; onActive restores it to the play state.
        idle = true
        if (attached) {
            rootPart.setActive(false)
        }
        // Runs only when onActive has set lastActiveTime and more than idleTimeout has passed
        // since then.
        if (!TimeUtils.isUnset(lastActiveTime)) {
            val clock = Clock.now() - lastActiveTime
            if (clock > idleTimeout) {
                val currentTransform = getView().userTransform
                getView().userTransform = currentTransform
            }
        }
    }

    fun flushPendingEvents(isCancelled: Boolean, isError: Boolean) {
        if (pendingEvents.size == 0) return
        // The list is swapped out before the loop, so errors parked during a retry land in the
        // fresh list and are kept for the next flush.
        val items = this.pendingEvents
        pendingEvents = ArrayList()
        var i = 0
        val n = items.size
        while (i < n) {
            val event = items[i]
            val callbacks = event?.getHandle()
            callbacks?.retry(isCancelled, isError)
            i++
        }
    }

    fun attach() {
        log("Landscape.attach(), id=" + info?.id)
        // Order: the attached flag, the subclass hook, rootPart, the second subclass hook, then
        // the listeners; detach removes the listeners before detaching rootPart.
        attached = true
        onBeforeAttach()
        rootPart.attach()
        onAfterAttach()
        requireInfo().onChange.add(landscapeChangeListener)
        context.onChange.add(contextChangeListener)
        // A context part cleared by detach is recreated here and added to rootPart.
        if (contextPart == null) {
            val part = ContextPart(context)
            rootPart.addChild(part)
            contextPart = part
        }
        // Throws if no stage was set, by which point the info and context listeners are already
        // added.
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        stage.sizeChanged.add(stageListener)
    }

    fun getLabel(): String? {
        return label
    }

    fun setLabel(label: String?) {
        this.label = label
    }

    fun addContentTask(task: Task2) {
        // Content tasks may be added only on the landscape's thread.
        threadController.checkThread()
        contentWatcher.add(task)
    }

    fun createPreloadTask(): Task2 {
        val c = LoadTask()
        c.name = "Landscape preload, landscape=" + this
        // Subclass children are added first, then rootPart's composite preload task if it has one.
        populatePreload(c)
        val shader = rootPart.requestCompositePreloadTask()
        if (shader != null) {
            c.add(shader)
        }
        return c
    }

    fun setInfo(value: LandscapeInfo?) {
        info = value
        threadController.checkThread()
    }

    protected open fun onInfoChanged(delta: LandscapeInfoDelta) {}

    open fun onTrackChanged(trackId: String) {
    }

    fun detach() {
        log("Landscape.detach(), id=" + info?.id)
        attached = false
        val stage = requireStage()
        stage.sizeChanged.remove(stageListener)
        context.onChange.remove(contextChangeListener)
        requireInfo().onChange.remove(landscapeChangeListener)

        // The context part is disposed on detach, which removes it from the root part; attach
        // creates a new one.
        contextPart?.dispose()
        contextPart = null
        rootPart.detach()
        onAfterDetach()
    }

    protected open fun onAfterDetach() {
    }

    protected fun assignStage(stage: TextureAtlasLoadTask?) {
        this.atlasLoadTask = stage
    }

    open fun takeShot(shotId: String, callback: () -> Unit) {
        // By default the callback runs at once, without taking any shot.
        callback()
    }

    /** Plays the landscape's surprise scene [id]: its parts get it as a command; a landscape without that scene plays nothing. */
    open fun startSurprise(id: String?) {
        rootPart.handleCommand(id)
    }

    protected open fun populatePreload(parent: LoadTask) {
    }

    protected open fun onInputEvent(e: InputEvent) {}

    protected open fun onContentReady() {}

    fun onActive() {
        lastActiveTime = Clock.now()
        idle = false
        if (attached) {
            // The landscape is no longer idle, so rootPart's active state follows playing alone.
            rootPart.setActive(playing)
        }
    }

    @Suppress("UNUSED")
    fun setOverrideHeight(value: Int) {
        overrideHeight = value
    }

    fun setProjector(value: ChartTransform) {
        getView().setTransition(value)
    }

    fun setTransform(transform: LandscapeTransform?) {
        this.transform = transform
    }

    protected open fun onAfterAttach() {}

    fun setView(value: LandscapeView) {
        val current = this.view
        // Setting the same view again does nothing, not even the onBeforeUpdate dispatch.
        if (current === value) return
        if (current != null) {
            this.viewsPart.removeChild(current)
            // The old view is removed and its updater unhooked, so preFrameCallback stays on one
            // view only.
            current.primaryUpdater.remove(preFrameCallback)
        }
        val container = this.viewsPart
        // A view already placed in viewsPart is not added twice.
        if (container !== value.parent) {
            this.viewsPart.addChild(value)
        }
        this.view = value
        value.primaryUpdater.add(preFrameCallback)
        onBeforeUpdate.dispatch()
    }

    protected open fun onBeforeAttach() {}

    protected open fun canHandleAction(action: String?): Boolean {
        return false
    }

    fun setViewSize(width: Int, height: Int) {
        // An unchanged size returns early; a zero width or height is logged as severe and ignored,
        // keeping the previous size.
        if (viewWidth == width && viewHeight == height) return
        if (width == 0 || height == 0) {
            severe("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width + ", viewportHeight=" + height)
            return
        }
        viewWidth = width
        viewHeight = height
    }

    @Suppress("UNUSED")
    fun getAssetsUrl(): String? {
        val path = localPath
        return if (path != null) "assets://$path" else null
    }

    fun applyAction(action: String?) {
        // When the subclass hook returns true, the action is not passed to rootPart.
        if (this.canHandleAction(action)) return
        rootPart.applyAction(action)
    }

    @Suppress("UNUSED")
    open fun getActions(): Array<LandscapeAction> {
        return this.actions
    }

    companion object {
        private var debugMode = false

        fun isDebugEnabled(): Boolean {
            return debugMode
        }
    }

    /**
     * Idle timeout in milliseconds: 5 s when MpLogger.rd is set, otherwise 5 min.
     */
    private val idleTimeout = if (MpLogger.rd) 5000L else 300000L

    // the landscape's location as its parts read it (LocationFlag)
    val location: yo.core.location.LandscapeLocation by lazy { yo.core.location.LandscapeLocation(context.getLocationSelector()) }
}
