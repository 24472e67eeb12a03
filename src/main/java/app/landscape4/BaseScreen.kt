package app.landscape4

import app.dpi.LandscapeStage
import app.geometry.FloatMath
import app.geometry.Vec2
import report.ErrorReporter
import app.sound.SoundManager
import yo.lib.mp.gl.sound.SoundContext
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.task.TimeoutTask
import rs.lib.mp.gl.actor.ActorLayers
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent as InputEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.landscape.LandscapeInfoDelta

open class BaseScreen(
    landscape: LandscapeView2?,
    path: String?,
    private val anchor: String? = null
) {

    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    /**
     * If true, a found display object that is not a container gets wrapped into a container.
     */
    var wrapContent = false

    private var keepExisting = false
    private var offset: Vec2? = null
    private var baseScale = .0f

    private var isEmptyContainer = false

    private var hasPseudoZCache = false
    private var pseudoZCached = false
    private var hasPseudoZValue = false

    /**
     * Own container for the display objects of the children, see getContainer()
     */
    @JvmField
    protected var container: DisplayObjectContainer? = null

    lateinit var landscape: LandscapeView2

    var parent: BaseScreen? = null

    lateinit var context: LandscapeContext

    var displayObject: DisplayObject? = null

    /** Fades the part's display object (LandscapeHud fades the landscape's "land" part under a message). */
    val alphaAnimator by lazy { app.property.DisplayProperties.alphaProperty(checkNotNull(displayObject)) }

    protected var placeholder: DisplayObject? = null

    var name: String? = null

    private var preloadTask: Task2? = null

    private var preloadDisabled = false

    /**
     * True when there is no preload task or the preload task has succeeded,
     * the part may be attached then.
     */
    private var noPreloadTask = false

    var disposed = false

    /**
     * Set after init()
     */
    private var initialized = false

    var started = false

    var attached = false

    /**
     * Set after preShowTree() was called
     */
    private var pendingShow = false

    private var addMatchingChildren = false


    /**
     * Name of the display object of the part.
     * May contain slash: / to address a nested container.
     */
    protected var path: String? = path

    var changeSignal = EventDispatcher<Any?>()

    /**
     * Landscape view of the parent part.
     */
    private val lazyView = lazy {
        // The parent's view is read on first use and kept, even if parent changes later.
        parent?.getView()
    }

    private val lazyRequiredView = lazy {
        checkNotNull(getView())
    }


    /**
     * Child parts, they are initialized, started and attached in this order.
     */
    var children = ArrayList<BaseScreen>()

    private var timeout = -1L

    private var offsetX = Float.NaN
    private var offsetY = Float.NaN

    @JvmField
    protected var pseudoZ = Float.NaN

    private var pseudoZMeters = Float.NaN

    private var visible = true

    /**
     * If true, the container is taken from the own display object or from the parent
     * when no own container is set.
     */
    protected var inheritsContainer = true

    protected var heightFrom = Float.NaN

    /**
     * Used to stretch the display object vertically in updatePosition()
     */
    private var heightTo = Float.NaN

    private var cachedPseudoZ = Float.NaN

    private var ownZ = Float.NaN

    companion object {

        /**
         * Clears the cache for this part. It descends only into children that inherit z (own z is
         * NaN), because computePseudoZ() stops at the first part with its own z.
         */
        private fun invalidatePseudoZ(part: BaseScreen) {
            part.cachedPseudoZ = Float.NaN
            part.pseudoZCached = false
            for (it in part.children) {
                if (it.getOwnZ().isNaN()) {
                    invalidatePseudoZ(it)
                }
            }
        }
    }

    init {
        if (landscape != null) this.landscape = landscape
    }

    fun getDob(): DisplayObject = checkNotNull(displayObject)

    // The display object and the context under the other names that parts use.
    val dob: DisplayObject?
        @JvmName("dobOrNull") get() = displayObject
    fun requireDisplayObject(): DisplayObject = getDob()
    fun landscapeContext(): LandscapeContext = context

    protected open fun createDob(): DisplayObject = DisplayObjectContainer()

    open fun getPseudoZ(): Float {
        return pseudoZ
    }

    open fun setPseudoZ(value: Float) {
        if (FloatMath.equalsNaNSafe(pseudoZ, value)) return
        pseudoZ = value
    }

    protected open fun updatePosition() {
        val dob = displayObject ?: return
        val pseudoZ = computePseudoZ()
        val panOffset = landscapeView.getPanOffset(pseudoZ)
        val offset = offset
        if (offset == null) {
            dob.x = panOffset.components[0]
            dob.y = panOffset.components[1]
        } else {
            dob.x = offset.components[0] + panOffset.components[0]
            var h1 = panOffset
            if (!heightFrom.isNaN()) {
                h1 = landscapeView.getPanOffset(heightFrom)
            }
            dob.y = offset.components[1] + h1.components[1]
            val y1 = h1.components[1]
            if (!heightTo.isNaN()) {
                // stretch by the pan offset difference between heightFrom and heightTo
                val h2 = landscapeView.getPanOffset(heightTo)
                // Stretches the object so its bottom follows heightTo while its top follows
                // heightFrom. For example, baseScale 100, y1 20 and h2 50 give (50 - 20 + 100) /
                // 100 = 1.3. baseScale is the height measured at the end of doAttachDob() and must
                // be non-zero here.
                dob.scaleY = (h2.components[1] - y1 + baseScale) / baseScale
            }
        }
    }

    open fun getScaleFactor(): Float {
        return landscapeView.getScaleFactor()
    }

    fun isVisible(): Boolean {
        return visible
    }

    open fun findChild(path: String): DisplayObject? {
        // The root part must override this, or checkNotNull(parent) throws.
        return checkNotNull(parent).findChild(path)
    }

    fun requireChild(path: String): DisplayObject {
        return checkNotNull(findChild(path))
    }

    protected open fun onAfterAttach() {
    }

    protected open fun onDelta(delta: ContextDelta) {
        doLandscapeContextChange(delta)
    }

    protected open fun onInputEvent(e: InputEvent) {
    }

    /** A key pressed over the part, by name ("q"); true when the part handled it. Nothing shown maps key codes to names, so nothing calls it yet (README). */
    open fun handleKey(key: String): Boolean = false

    /** A command by name (a surprise's id, "titanic"), handed on to the children; true when a part handled it. */
    open fun handleCommand(command: String?): Boolean = children.any { it.handleCommand(command) }

    protected fun applyColor(ob: DisplayObject, color: Float, kind: String? = "ground") {
        val dt = ob.requestColorTransform()
        context.applyColor(dt, color, kind)
        ob.applyColorTransform()
    }

    protected open fun onPreShow() {
    }

    protected open fun onRefresh() {
    }

    protected open fun onInit() {
        doInit()
    }

    /** Makes the part's child parts (a garden area's house, bench and shrubs); at init, before onInit. */
    protected open fun buildScene() {
    }

    private var sceneSetUp = false

    /** Joins the part to what it works with (a garden area's gate and door to its street), once, at its first attach. */
    protected open fun setupScene() {
    }

    fun scaleFactor(): Float = getScaleFactor()

    // The part's hooks under the names that some parts override (a widget's, a lantern's); the
    // hooks above call them unless a part overrides those.
    protected open fun doInit() {
    }

    protected open fun doAttach() {
    }

    protected open fun doDetach() {
        onDetach()
    }

    protected open fun doDispose() {
    }

    protected open fun doPlay(play: Boolean) {
        onPlayChanged(play)
    }

    protected open fun doLandscapeContextChange(delta: ContextDelta) {
        doUpdate(delta)
    }

    protected open fun doUpdate(delta: ContextDelta) {
        onUpdate(delta)
    }

    // The same hooks under the names the walking horses override them.
    protected open fun onDetach() {
    }

    protected open fun onPlayChanged(play: Boolean) {
    }

    protected open fun onUpdate(delta: ContextDelta) {
    }

    /** Disposes the part's own load tasks (a herd's atlases), after [onDispose]. */
    protected open fun disposeTasks() {
    }

    /** The part's clip, as a container. */
    val mc: DisplayObjectContainer?
        get() = displayObject as? DisplayObjectContainer

    fun requireMc(): DisplayObjectContainer = checkNotNull(mc)

    @JvmName("contextOfPart")
    fun getContext(): LandscapeContext = context

    fun context(): LandscapeContext = context

    /** Colours [ob] as the landscape's air at [distance] (the [kind] of light: ground, light, snow). */
    fun applyColorTransform(ob: DisplayObject, distance: Float, kind: String? = "ground") = applyColor(ob, distance, kind)

    fun applyLightColorTransform(ob: DisplayObject, distance: Float, kind: String? = "light") = applyColor(ob, distance, kind)

    /** The part that its children's scene hangs under: the part itself. */
    fun sceneRoot(): BaseScreen = this

    protected open fun onActiveChanged(b: Boolean) {
        doPlay(b)
    }

    val landscapeRoot: LandscapeStage
        get() = landscape.requireYoStage()

    fun containsPath(path: String): Boolean {
        if (matches(path)) return true
        for (it in children) {
            if (it.containsPath(path)) return true
        }
        return false
    }

    /**
     * @param name name to match
     * @return true if the landscape item matches given name
     */
    protected open fun matches(name: String): Boolean {
        return false
    }

    protected open fun onDispose() {
        doDispose()
    }

    private fun startShallow() {
        if (started) {
            severe("LandscapePart.startShallow(), second time call")
            return
        }
        onStartShallow()
        started = true
    }


    private fun hideDob() {
        val path = path
        if (path != null) {
            val dob = DisplayUtil.findByPath(checkNotNull(parent).getContainer(), path)
            dob?.isVisible = false
        }
    }

    private fun attachDob() {
        if (displayObject != null) {
            severe("LandscapePart.attachDob(), sprite is already attached, this=" + this)
            return
        }
        doAttachDob()
    }

    /**
     * Found objects stay in their parent. Only the placeholder is removed, and the base position
     * is restored so the pan offset is not left applied.
     */
    private fun detachDob() {
        val dob = checkNotNull(displayObject)
        removePlaceholder()
        val offset = offset
        if (offset != null) {
            dob.x = offset.components[0]
            dob.y = offset.components[1]
        }
        displayObject = null
    }

    protected open fun onStartShallow() {
    }

    /**
     * Initializes the part and its children and creates the preload task.
     */
    open fun init() {
        if (initialized) {
            error("init() called for the second time")
        }
        // A part built without a landscape takes the parent's, so the parent must be set before
        // init().
        if (!this::landscape.isInitialized) {
            landscape = checkNotNull(parent).landscape
        }
        initialized = true
        context = landscape.context
        buildScene()
        onInit()
        // Children are initialized after this part's onInit().
        for (part in children) if (!part.initialized) part.init()
        val preloadTask = createPreloadTask()
        this.preloadTask = preloadTask
        // With preload disabled, the task is stored but never observed, and noPreloadTask stays
        // false. attachChildren() still attaches the part because it checks preloadDisabled.
        if (preloadDisabled) return
        if (preloadTask == null) {
            noPreloadTask = true
        }
        if (preloadTask != null) {
            if (!preloadTask.hasName()) {
                preloadTask.setName("LandscapePart.preloadTask, path=" + path)
            }
            preloadTask.onFinishSignal.add(PreloadListener(preloadTask, this@BaseScreen))
        }
    }

    protected open fun createPreloadTask(): Task2? {
        return null
    }

    protected open fun onPreloadTask(preloadTask: Task2) {
    }


    /**
     * Combines the preload tasks of this part and its children.
     */
    fun requestCompositePreloadTask(): Task2? {
        if (preloadDisabled) return null
        var t = preloadTask
        var c: LoadTask? = null
        var i = 0
        val n = children.size
        while (i < n) {
            val part = children[i]
            val partPreloadTask = part.requestCompositePreloadTask()
            if (partPreloadTask != null) {
                if (c == null) {
                    c = LoadTask()
                    c.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this)
                    if (t != null) {
                        c.add(t)
                    }
                    t = c
                }
                c.add(partPreloadTask)
            }
            i++
        }
        if (timeout != -1L && t != null) {
            t = TimeoutTask(timeout, t)
        }
        return t
    }

    protected open fun onLandscapeChanged(delta: LandscapeInfoDelta) {
    }

    fun applyLandscapeDelta(delta: LandscapeInfoDelta) {
        onLandscapeChanged(delta)
        for (it in children) {
            it.applyLandscapeDelta(delta)
        }
    }

    /**
     * The composite preload task gets wrapped in a timeout task unless the timeout is -1
     */
    protected fun setTimeout(timeoutMs: Long) {
        timeout = timeoutMs
    }

    /**
     * Finds the display object by path in the parent container,
     * or creates one and adds it to the parent container.
     */
    protected open fun doAttachDob() {
        val path = path ?: return

        var containerParent = checkNotNull(parent?.getContainer())


        var dobName: String
        // The path splits at the first slash. "trees/oak" looks up "trees" in the parent
        // container, then a child named "oak" inside it. Any further slashes stay inside the child
        // name.
        if (path.indexOf("/") != -1) {
            dobName = path.substring(path.indexOf("/") + 1)
            val containerPath = path.substring(0, path.indexOf("/"))
            val parentNew = DisplayUtil.findByPath(containerParent, containerPath)
            if (parentNew !is DisplayObjectContainer) {
                severe("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            containerParent = parentNew
        } else {
            dobName = path
        }
        var dob: DisplayObject? = containerParent.getChildByNameOrNull(dobName)
        isEmptyContainer = dob == null
        // With keepExisting, nothing is created for a missing object, and displayObject stays
        // null.
        if (isEmptyContainer && keepExisting) return

        val l = getView()
        // Without a transition the factor is 1, so pseudo z goes through unscaled. Example: pseudo
        // z 2 at 50 pixels per meter gives 100.
        val pixelsPerMeter = if (l != null && l.hasTransition) l.getTransition().scaleFactor else 1f
        if (dob != null) {
            // wrap a display object that is not a container into a container
            val isContainer = dob is DisplayObjectContainer
            if (!isContainer && wrapContent) {
                val wrapper = DisplayObjectContainer()
                wrapper.x = dob.x
                wrapper.y = dob.y
                wrapper.name = dob.name
                if (isContainer) wrapper.isInteractive = (dob as DisplayObjectContainer).isInteractive
                val index = containerParent.children.indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = "content"
                wrapper.addChild(dob)
                containerParent.addChildAt(wrapper, index)
                // now wrapDob instead of dob becomes dob
                dob = wrapper
            }
            // Recomputed for the final object. A TextureSprite never counts as an empty container.
            isEmptyContainer = dob is DisplayObjectContainer && dob !is TextureSprite && dob.children.size == 0
            dob.isVisible = true
            if (!getPseudoZ().isNaN()) {
                dob.pseudoZ = getPseudoZ() * pixelsPerMeter
            }
            this.displayObject = dob
        } else {
            // The placeholder is created once and reused on every later attach. detachDob() takes
            // it out of the display tree.
            dob = placeholder
            if (dob == null) {
                dob = createDob()
                this.placeholder = dob
            }
            if (!getPseudoZ().isNaN()) {
                dob.pseudoZ = getPseudoZ() * pixelsPerMeter
            }
            this.displayObject = dob
            if (!getPseudoZ().isNaN()) {
                dob.pseudoZ = getPseudoZ() * pixelsPerMeter
            }
            if (l != null) {
                val panScale = l.getScaleFactor()
                if (!offsetX.isNaN()) {
                    dob.x = offsetX * panScale
                }
                if (!offsetY.isNaN()) {
                    dob.y = offsetY * panScale
                }
            }
            dob.name = dobName
            // With no anchor, the object is sorted by pseudo z when it has one, otherwise
            // appended. "#first" puts it at index 0. A named anchor makes the object take the
            // anchor's index, placing it before the anchor. A missing anchor gives index size - 1,
            // before the current last child.
            if (anchor == null) {
                if (!dob.pseudoZ.isNaN()) {
                    ActorLayers.addChildSorted(containerParent, dob)
                } else {
                    containerParent.addChild(dob)
                }
            } else if (anchor == "#first") {
                containerParent.addChildAt(dob, 0)
            } else {
                val anchorDob = containerParent.getChildByNameOrNull(anchor)
                // the last index is used when the anchor is missing
                var anchorIndex = containerParent.children.size - 1
                if (anchorDob == null) {
                    severe("LandscapePart.doAttachDob(), anchor not found, path=" + path + ", anchor=" + anchor)
                } else {
                    anchorIndex = containerParent.children.indexOf(anchorDob)
                    if (anchorIndex == -1) {
                        severe("LandscapePart, anchorIndex = -1, path=" + path + ", anchor=" + anchor)
                        anchorIndex = containerParent.children.size - 1
                    }
                }
                containerParent.addChildAt(dob, anchorIndex)
            }
        }
        // Records the base position. updatePosition() adds the pan offset to it, and detachDob()
        // restores it.
        setOffset(dob.x, dob.y)
        baseScale = DisplayUtil.heightOf(checkNotNull(this.displayObject))
    }

    protected fun getPreloadTask(): Task2? = preloadTask

    protected fun setPreloadTask(value: Task2?) {
        preloadTask = value
    }

    /**
     * Container for the display objects of the children.
     * Unless set explicitly, it is the display object of the part or the parent container.
     */
    fun getContainer(): DisplayObjectContainer {
        // not inherits container: independent container must be always here
        if (!inheritsContainer) {
            val container = container
            if (container == null) {
                ErrorReporter.addContext("landscape", this.landscape.getInfo()?.id)
                error("container is null unexpectedly, this=" + this)
            }
            return container
        }
        var result: DisplayObject? = container
        if (result == null) {
            result = displayObject
        }
        if (result == null) {
            result = checkNotNull(parent).getContainer()
        }
        if (result is DisplayObjectContainer) {
            return result
        }
        throw IllegalStateException()
    }

    fun setContainer(value: DisplayObjectContainer) {
        val oldContainer = container
        if (oldContainer === value) return
        if (oldContainer != null) {
            detachChildren()
            onContainerDetached()
        }
        container = value
        if (attached && value.children.size != 0) {
            onBeforeAttach()
            attachChildren()
        }
    }

    open fun getView(): LandscapeView? = lazyView.value

    /**
     * attaches only visible parts
     */
    protected fun attachChildren() {
        val postpone = ArrayList<BaseScreen>()
        for (part in children) {
            val existing = (if (part.path != null) part.path?.let {
                path -> if (!path.contains("/")) getContainer().getChildByNameOrNull(path) else null
            } else null) != null
            if (part.isVisible() && !part.attached) {
                when {
                    part.preloadDisabled || part.noPreloadTask -> when {
                        existing -> part.attach()
                        else -> postpone.add(part)
                    }
                }
            } else if (!part.isVisible()) part.hideDob()
        }
        var i = 0
        val n = postpone.size
        while (i < n) {
            postpone.get(i).attach()
            i++
        }
    }

    /**
     * Called before children attaching
     */
    protected open fun onBeforeAttach() {
    }

    /**
     * Called after the display object has been attached
     */
    protected open fun onAttach() {
        doAttach()
    }

    protected fun detachChildren() {
        val n = children.size
        // Iterates over a copy, so changes to children during a detach do not disturb the loop.
        val list = ArrayList<BaseScreen>(n)
        var i = 0
        while (i < n) {
            list.add(children.get(i))
            i++
        }
        i = 0
        while (i < n) {
            val part = list[i]
            if (part.attached) {
                part.detach()
            }
            i++
        }
    }

    /**
     * Called after detachChildren()
     */
    protected open fun onDetached() {
        doDetach()
    }

    /**
     * Called after the children have been detached from the previous container
     */
    protected open fun onContainerDetached() {
    }

    protected open fun removePlaceholder() {
        val dob = placeholder ?: return
        dob.parent?.removeChild(dob)
    }


    /**
     * Called from onAttachFinished()
     */
    protected open fun onAttachFinishedHook() {
    }

    val landscapeView: LandscapeView
        get() = lazyRequiredView.value

    // The airplane spawner's names: the context and the children's container.
    val context3: LandscapeContext
        get() = context
    val container2: DisplayObjectContainer
        get() = getContainer()

    /** Landscape units to screen units (the houses' clips, the airplanes' height): the view's scale factor. */
    val pixelsPerMeter: Float
        get() = getScaleFactor()

    /**
     * Passes the active state to the attached children
     */
    open fun setActive(value: Boolean) {
        onActiveChanged(value)
        for (part in children) if (part.attached) part.setActive(value)
    }

    protected fun setPreloadDisabled(value: Boolean) {
        preloadDisabled = value
    }

    open fun isPlaying(): Boolean = this::landscape.isInitialized && landscape.isPlay

    fun isLandscapeReady(): Boolean = landscape.isStarted()

    /**
     * Walks up to the nearest part with its own z. The walk ends at the root part, whose own z is
     * then used even if NaN. The result stays cached until setOwnZ() on this part or an inheriting
     * ancestor clears it.
     */
    protected fun computePseudoZ(): Float {
        if (pseudoZCached) return cachedPseudoZ

        val rootPart = landscape.rootPart
        // NaN for the root part
        if (this === rootPart) return Float.NaN
        var pseudoZ = getOwnZ()
        var part = this
        while (pseudoZ.isNaN() && part !== rootPart) {
            part = checkNotNull(part.parent)
            pseudoZ = part.getOwnZ()
        }

        cachedPseudoZ = pseudoZ
        pseudoZCached = true

        return pseudoZ
    }

    /**
     * Nothing in this class clears hasPseudoZCache, so the first answer is kept.
     */
    fun hasPseudoZInTree(): Boolean {
        if (hasPseudoZCache) return hasPseudoZValue
        var result = false
        for (part in children) {
            result = !part.getOwnZ().isNaN() || part.hasPseudoZInTree()
            if (result) break
        }
        hasPseudoZValue = result
        hasPseudoZCache = true
        return result
    }

    open fun detach() {
        if (!attached) {
            severe("LandscapePart.detach(), part is not attached")
            return
        }
        // The flag is cleared before the children and the display object are detached.
        // onDeactivate() runs only when the landscape is ready.
        attached = false
        detachChildren()
        if (isLandscapeReady()) deactivateIfAttached()
        changeSignal.removeAll()
        onDetached()
        if (displayObject != null) detachDob()
    }

    fun hasEmptyContainer() = isEmptyContainer

    protected fun applyGroundColor(ob: DisplayObject?, c: Float) {
        if (ob == null) {
            ErrorReporter.logError(IllegalArgumentException("ob is null"))
            return
        }
        applyColor(ob, c, "ground")
    }


    fun deactivateIfAttached() {
        if (attached) onDeactivate()
    }

    protected open fun onDeactivate() {}

    protected open fun onTick() {}


    override fun toString(): String {
        return if (name != null) {
            super.toString() + ", name=" + name
        } else super.toString()
    }

    fun requirePreloadTask(): Task2 {
        return preloadTask ?: error("preloadTask missing for $name")
    }

    fun requireParent(): BaseScreen {
        return checkNotNull(parent)
    }

    fun applyDelta(delta: ContextDelta) {
        // Deltas reach only attached subtrees. applyLandscapeDelta() reaches every part.
        if (attached) {
            onDelta(delta)
            for (it in children) {
                it.applyDelta(delta)
            }
        }
    }

    fun dispatchInputEvent(e: InputEvent) {
        onInputEvent(e)
        // Children receive the event in list order, and dispatch stops at the first one that
        // consumes it.
        if (!e.consumed) {
            for (it in children) {
                it.dispatchInputEvent(e)
                if (e.consumed) return
            }
        }
    }

    /**
     * Disposes this part fully: detaches, calls onDispose() and removes itself from parent.
     */
    open fun dispose() {
        // A running preload is cancelled before it is disposed, so its finish listener does not
        // attach a part being torn down.
        val task = preloadTask
        if (task != null) {
            if (task.isRunning) task.cancel()
            task.dispose()
        }
        if (attached) detach()
        disposeChildren()
        onDispose()
        disposeTasks()
        val parent = parent
        if (parent != null) {
            parent.removeChild(this)
            this.parent = null
        }
        disposed = true
    }

    fun refreshIfAttached() {
        if (attached) onRefresh()
    }

    fun refreshTree() {
        refreshIfAttached()
        for (it in children) {
            it.refreshTree()
        }
    }

    fun tickTree() {
        onTick()
        for (it in children) {
            it.tickTree()
        }
    }

    fun deactivateTree() {
        deactivateIfAttached()
        for (part in children) {
            if (part.attached) part.deactivateTree()
        }
    }

    fun preShowTree() {
        onPreShow()
        for (part in children) {
            if (part.attached) part.preShowTree()
        }
        pendingShow = true
    }

    open fun attach() {
        if (parent == null) {
            ErrorReporter.addContext("this", toString())
            ErrorReporter.logError(IllegalStateException("parent is null"))
        }
        if (!started) startShallow()
        if (attached) {
            severe("LandscapePart.attach(), second call")
            return
        }
        // Meters are converted here for parts that set them while detached. Example: 300 meters at
        // 30 pixels per meter gives setPseudoZ(10).
        if (!pseudoZMeters.isNaN()) setPseudoZ(pseudoZMeters / landscapeView.getTransition().scaleFactor)
        attachShallow()
        if (addMatchingChildren) {
            // Moves objects named like a child's single-segment path from the container's parent
            // into the container. This runs before attachChildren(), so those children find them
            // as existing.
            val container = getContainer().requireParent()
            val matchingDobs = ArrayList<DisplayObject>()
            for (i in container.children) {
                var i2 = 0
                val n = children.size
                while (i2 < n) {
                    val part = children.get(i2)
                    val partPath = part.path
                    if (partPath == null || !partPath.contains("/")) {
                        if (i.name == part.path) {
                            matchingDobs.add(i)
                        }
                    }
                    i2++
                }
            }
            var i = 0
            val n = matchingDobs.size
            while (i < n) {
                val dob = matchingDobs.get(i)
                getContainer().addChild(dob)
                i++
            }
        }
        // A part with its own container attaches its children when setContainer() is called with a
        // non-empty container.
        if (inheritsContainer) {
            onBeforeAttach()
            attachChildren()
        }
        onAttachFinished()
        onAfterAttachTree()
        if (isLandscapeReady()) refreshIfAttached()
    }

    private fun attachShallow() {
        if (attached) {
            severe("LandscapePart.attachShallow(), second call")
            return
        }
        if (parent == null) {
            ErrorReporter.addContext("this", toString())
            ErrorReporter.logError(IllegalStateException("parent is null"))
        }
        attached = true
        attachDob()
        if (!sceneSetUp) {
            sceneSetUp = true
            setupScene()
        }
        onAttach()
        // If preShowTree() already ran on this part, the children get it again after attaching.
        for (it in children) if (pendingShow) it.preShowTree()
    }

    fun onAfterAttachTree() {
        if (started) {
            onAfterAttach()
            for (part in children) if (part.attached && part.isVisible()) part.onAfterAttachTree()
        }
    }

    class PreloadListener(private val task: Task2, private val part: BaseScreen) : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            onPreloadFinished(value)
        }

        private fun onPreloadFinished(value: TaskResult) {
            val error = task.error
            if (error != null) {
                ErrorReporter.addContext("part.name", part.name)
                ErrorReporter.addContext("error.internal", error.details)
                ErrorReporter.logError(IllegalStateException("LandscapePart load error"))
            }
            // A failed task is only logged. noPreloadTask stays false then, so the automatic
            // attach in attachChildren(), addChildAt() and setVisible2() will not pick up the
            // part.
            part.noPreloadTask = task.isSuccess()
            part.onPreloadTask(task)
            if (part.visible) {
                if (!part.attached) {
                    val parent = part.parent
                    when {
                        parent != null && parent.attached && part.isNoPreloadTask() -> part.attach()
                    }
                }
            }
            // The task is dropped after finishing, so dispose() will not cancel it and
            // requirePreloadTask() fails from here on.
            part.setPreloadTask(null)
        }
    }

    fun getViewport(): Stage2 {
        return context.renderer
    }

    fun getServices(): SoundManager {
        return landscape.context.soundManager
    }

    fun requireStage(): Stage {
        return checkNotNull(landscape.stage)
    }

    fun setOffsetX(value: Float) {
        if (this.offsetX == value) return
        // The offset is stored unscaled and applied times the scale factor. Example: 10 at scale 2
        // moves the object to x 20.
        if (attached) getDob().x = getScaleFactor() * value
        this.offsetX = value
    }

    fun getOffsetX(): Float = offsetX

    /** Set after init(). */
    val isInitialized: Boolean
        get() = initialized

    /** Whether the part is shown, set without attaching or hiding it (a part hidden until it is ready). */
    var isVisibleFlag: Boolean
        get() = visible
        set(value) { visible = value }

    @JvmName("landscapeOfPart")
    fun getLandscape(): LandscapeView2 = landscape

    fun getOffsetY(): Float {
        return offsetY
    }

    fun setOffsetY(value: Float) {
        if (this.offsetY == value) return
        if (attached) getDob().y = getScaleFactor() * value
        this.offsetY = value
    }

    open fun hasContainer(): Boolean {
        // Walks up to the root. A root without a container throws through checkNotNull(parent).
        if (container == null && !checkNotNull(parent).hasContainer()) {
            return false
        }
        return true
    }

    private fun setOffset(x: Float, y: Float) {
        if (offset == null) offset = Vec2(x, y)
        offset!!.components[0] = x
        offset!!.components[1] = y
    }

    fun setAddMatchingChildren(value: Boolean) {
        addMatchingChildren = value
    }

    fun setKeepExisting(value: Boolean) {
        keepExisting = value
    }

    fun setPseudoZMeters(z: Float) {
        if (pseudoZMeters == z) return
        pseudoZMeters = z
        if (!attached) return
        val pixelsPerMeter = landscapeView.getTransition().scaleFactor
        // pixelsPerMeter must be a number once the part is attached.
        if (pixelsPerMeter.isNaN()) error("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=$path")
        setPseudoZ(pseudoZMeters / pixelsPerMeter)
    }

    fun setVisible2(value: Boolean) {
        if (this.visible != value) {
            this.visible = value
            if (value) {
                // Showing attaches only under an attached parent and after the preload is done or
                // when preload is disabled.
                // Hiding detaches first, since hideDob() looks the object up by path and does not
                // need displayObject.
                if (checkNotNull(parent).attached && (noPreloadTask || preloadDisabled)) attach()
            } else if (attached) {
                detach()
                hideDob()
            }
        }
    }

    open fun updatePositionNow() {
        updatePosition()
    }

    /**
     * Each child's dispose() removes it from this list through removeChild(). That is why the
     * loop always takes index 0 until the list is empty. The counter caps the loop at about 1000
     * iterations if a child stays in the list.
     */
    fun disposeChildren() {
        var i = 1000
        while (children.size != 0) {
            val part = children[0]
            part.dispose()
            if (--i < 0) {
                severe("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    /**
     * Acts only on its own children. The child is detached before it leaves the list.
     */
    fun removeChild(child: BaseScreen) {
        if (child.parent === this) {
            if (child.attached) child.detach()
            val index = children.indexOf(child)
            if (index != -1) {
                children.removeAt(index)
            } else {
                severe("LandscapePart.remove(), child not found in parent array.")
            }
            child.parent = null
            if (child.attached) {
                ErrorReporter.addContext("child", child.toString())
                ErrorReporter.logError(IllegalStateException("child is attached after removal"))
            }
        }
    }

    fun addChildAt(index: Int, child: BaseScreen) {
        // Re-parenting detaches the child from its old parent first. The child is then brought up
        // to this part's stage: init, start, then attach if its preload is done.
        child.parent?.also { it.removeChild(child) }
        when (index) {
            // adding
            -1 -> children.add(child)
            // index specified
            else -> children.add(index, child)
        }
        child.parent = this
        if (initialized && !child.initialized) child.init()
        if (started && !child.started) child.start()
        if (attached && !child.attached && child.noPreloadTask) child.attach()
    }

    fun addChild(child: BaseScreen) {
        addChildAt(-1, child)
    }

    /**
     * Needs a parent. A visible part attaches only its own display object here; each child
     * attaches through its own start(). onAttachFinished() runs after all children have started.
     */
    open fun start() {
        if (started) {
            severe("LandscapePart.start(), second time call")
            return
        }
        startShallow()
        val parent = checkNotNull(parent)
        if (parent.attached) {
            if (visible) {
                onBeforeAttach()
                attachShallow()
            } else {
                hideDob()
            }
        }
        for (part in children) if (!part.started) part.start()
        if (parent.attached) {
            onAttachFinished()
        }
    }


    open fun onAttachFinished() {
        onAttachFinishedHook()
    }

    fun isNoPreloadTask(): Boolean {
        return noPreloadTask
    }

    open fun setOwnZ(z: Float) {
        if (ownZ == z) return
        ownZ = z
        invalidatePseudoZ(this)
    }

    open fun getOwnZ(): Float {
        return ownZ
    }

    /** The part's distance (depth) is its own z. */
    open fun setDistance(value: Float) = setOwnZ(value)

    open fun getDistance(): Float = getOwnZ()

    fun setDepth(value: Float) = setOwnZ(value)

    // The part's distance and measures under the names the walking horses use.
    var distance: Float
        @JvmName("distanceOfPart") get() = getDistance()
        @JvmName("distanceOfPart") set(value) = setDistance(value)

    fun setRange(value: Float) = setDistance(value)

    /** The distance the part's ground colour is taken at: its own. */
    val groundValue: Float
        get() = getDistance()

    /** Landscape units to screen units: the view's scale factor. */
    fun getVectorScale(): Float = getScaleFactor()

    val pixelScale: Float
        get() = getScaleFactor()

    /** What holds the part's stage: the part itself ([requireStage]). */
    fun getStageHost(): BaseScreen = this

    /** The renderer that a part's atlases load on. */
    fun getAtlasPath(): Stage2 = getViewport()

    /** A sound context of the part's landscape, for a figure's own sound controller. */
    fun getSoundManager(): SoundContext = SoundContext(context.soundManager, context)

    val isPlay: Boolean
        get() = isPlaying()

    /** A part is enabled while it is shown. */
    val isEnabled: Boolean
        @JvmName("isEnabledPart") get() = visible

    val isStarted: Boolean
        get() = started
}
