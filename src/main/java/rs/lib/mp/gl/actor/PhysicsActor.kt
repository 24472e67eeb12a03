/*
 * Wraps one content display object in a container and gives it a world position (x, y, z), which
 * an optional projector maps to the container's screen x/y and scale. Setting worldX, worldY,
 * worldZ, direction or flip recomputes the display transform at once. A frame timer drives tick,
 * which advances the current script. Scripts can replace the running one, be queued behind it, or
 * start at a control point, and a finished script hands over to the queued one. Pointer motion
 * tracks press and drag state. Native physics bodies made by the add*Shape methods are read back
 * in frameUpdate to move the actor or the spline points, and worldZ or pseudoZ changes reorder the
 * actor among its siblings.
 */
package rs.lib.mp.gl.actor

import app.geometry.Vec2
import app.geometry.Vec3
import spine.bridge.SpineNativeProvider
import app.gl.ChartTransform
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderBatch
import rs.lib.mp.pixi.SplineStroke
import script2.Script
import config.FeatureFlags
import timer.FrameTimer
import kotlin.math.max

/**
 * Actor that can use physics library to move
 */
open class PhysicsActor(content: DisplayObject?): DisplayObjectContainer() {

    companion object {
        const val EVENT_EXIT = "exit"

        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            if (dob is PhysicsActor) return dob.worldZ
            return dob.pseudoZ
        }
    }

    @JvmField
    var content: DisplayObject = content ?: throw RuntimeException("dob is null")

    var ax = 0.0f
    /**
     * The tick listener is taken off the old timer before the swap. It is added to the new one
     * only while isPlay is true; the isPlay setter handles later toggles.
     */
    var ticker: FrameTimer? = null
        set(value) {
            if (field == value) return
            field?.onTick?.remove(onTickerTick)
            field = value
            if (value != null && isPlay) {
                value.onTick.add(onTickerTick)
            }
        }
    /**
     * Called on pointer down only when no drag script is running. Its result is started at once
     * and cleared by its completion handler.
     */
    var createDragScript: ((PhysicsActor) -> Actor2dScript)? = null

    @JvmField
    var toHoldOnPress = false

    @JvmField
    var vx = 0f
    @JvmField
    var vy = 0f
    @JvmField
    var vz = 0f

    /**
     * When isProjected and a projector is set, the display x is projector.mapX(value, worldZ);
     * otherwise the world x is used as the screen x. An equal value returns before any recompute.
     */
    var worldX: Float = 0f
        set(value) {
            if (field == value) return
            if (value.isNaN()) throw IllegalStateException("worldX is NaN")
            field = value
            val projector: ChartTransform? = if (isProjected) projector else null
            super.x = projector?.mapX(value, worldZ) ?: value
        }

    /**
     * Same mapping as worldX, using mapY with the current worldZ.
     */
    var worldY = 0f
        set(value) {
            if (field == value) return
            field = value
            val projector: ChartTransform? = if (isProjected) projector else null
            super.y = projector?.mapY(value, worldZ) ?: value
        }

    /**
     * Both mapX and mapY take z, so a new z re-maps x and y. It also reorders the actor among its
     * siblings when z-order updating applies, and rescales, because the projector's scale depends
     * on z.
     */
    open var worldZ = 0f
        set(value) {
            if (field == value) return
            field = value
            if (field.isNaN()) throw IllegalStateException("worldZ is NaN")
            val projector: ChartTransform? = if (isProjected) projector else null
            if (projector!=null) {
                super.x = projector.mapX(worldX, value)
                super.y = projector.mapY(worldY, value)
            }
            if (isZOrderUpdate()) updateZOrder()
            applyScale()
        }

    /**
     * When null, screen coordinates equal world coordinates and the z scale is 1.
     */
    open var projector: ChartTransform? = null

    @JvmField
    var onControlPoint = EventDispatcher<Any?>()

    /**
     * The finish listener moves from the old script to the new one, so only the current script can
     * chain to nextScript. The new script is then enabled or disabled to match isPlay.
     */
    var script: Script? = null
        set(value) {
            if (field == value) return
            field?.finishEvent?.remove(onScriptFinish)
            field = value
            value?.finishEvent?.add(onScriptFinish)
            updateScriptPlayState()
        }
    private var dragScript: Actor2dScript? = null

    /**
     * Queued script. It starts when the current one finishes without being cancelled, or at a
     * control point.
     */
    private var nextScript: Script? = null

    @JvmField
    val onExit = EventDispatcher<ActorEvent>()

    @JvmField
    var onFlipX = EventDispatcher2()
    @JvmField
    var onDirectionChange = EventDispatcher2()
    @JvmField
    var onPressChange = EventDispatcher2() // drag start point set / reset

    @JvmField
    var onTap = EventDispatcher<PointerEvent>()

    /**
     * Set on pointer down and reset to null on pointer up or on a multi-touch cancel. Each change
     * dispatches onPressChange.
     */
    var dragStartPoint: Vec2? = null
        private set

    var isHorizontalDragged = false

    var isVerticalDragged = false

    val bounds = Rectangle()

    /**
     * Read-only view of bounds multiplied by the z scale. Direction 1 uses the flipped x and
     * direction 3 the flipped y. Example: bounds 40 wide at z scale 0.5 report width 20.
     */
    val screenBounds = object : Rectangle() {
        override fun setWidth(value: Float) {
            throw IllegalStateException("Read only")
        }

        override fun setHeight(value: Float) {
            throw IllegalStateException("Read only")
        }

        override fun setY(value: Float) {
            throw IllegalStateException("Read only")
        }

        override fun setX(value: Float) {
            throw IllegalStateException("Read only")
        }

        override fun getHeight(): Float {
            return bounds.height * getZScale()
        }

        override fun getWidth(): Float {
            return bounds.width * getZScale()
        }
        override fun getX(): Float {
            return (if (direction == 1) bounds.getFlippedX() else bounds.x) * getZScale()
        }
        override fun getY(): Float {
            return (if (direction == 3) bounds.getFlippedY() else bounds.y) * getZScale()
        }
    }

    @JvmField
    var autodispose = false

    /**
     * Native body handles. Box and convex shapes keep one at index 0; rope shapes keep one per
     * spline point, in point order.
     */
    val physicsBody: MutableList<Long> = ArrayList()
    var isProjected = true

    private var scaleXValue = 1f
    private var scaleYValue = 1f
    @JvmField
    var toDisposeOnExit = true

    /**
     * NaN means no pseudo depth is set, so updateZOrder falls back to worldZ.
     */
    private var pseudoZValue = Float.NaN
    var isHitRectVisible: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                updateHitRectView()
            }
        }

    @JvmField
    var onDisposed = EventDispatcher<ActorEvent>()

    /**
     * When not NaN, replaces worldZ only for the scale (applyScale, getZScale). It does not affect
     * x/y projection or z order.
     */
    var virtualWorldZ = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            applyScale()
        }

    var hitRectView: ColorRectangle? = null

    private var locationTransform: ChartTransform? = null

    /**
     * Re-maps only the display y when the projector changes. It is subscribed in doAdded and
     * removed in doRemoved, and it requires the projector to be non-null at event time.
     */
    private val onYProjectionChange = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            val projector = checkNotNull(projector)
            super@PhysicsActor.y = projector.mapY(worldY, worldZ)
        }
    }

    /**
     * The numeric event value is converted but not used; tick receives the ticker's delta instead.
     * A disposed actor skips the tick.
     */
    private val onTickerTick = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            handleTickerTick((data as Number).toLong())
        }

        private fun handleTickerTick(data: Long) {
            if (isDisposed) return
            tick(checkNotNull(ticker).delta)
        }
    }

    /**
     * Toggles the tick subscription and the script's enabled flag. doPlayChange is not called
     * while the actor is being added to the stage.
     */
    open var isPlay = true
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    ticker?.onTick?.add(onTickerTick)
                } else {
                    ticker?.onTick?.remove(onTickerTick)
                }
                updateScriptPlayState()
                if (!isAddingToStage) doPlayChange(value)
            }
        }

    open var isPlaySimulation = false

    var targetVx = 0f

    var isZOrderUpdateEnabled = false

    // the actor's place, facing and input under the names the village's scripts call them by
    var zOrderUpdateEnabled: Boolean
        @JvmName("zOrderUpdateEnabledAlias") get() = isZOrderUpdateEnabled
        @JvmName("assignZOrderUpdateEnabled") set(value) {
            isZOrderUpdateEnabled = value
        }

    var interactive: Boolean
        @JvmName("interactiveAlias") get() = isInteractive
        @JvmName("assignInteractive") set(value) {
            isInteractive = value
        }

    var visible: Boolean
        @JvmName("visibleAlias") get() = isVisible
        @JvmName("assignVisibleAlias") set(value) {
            isVisible = value
        }

    @JvmName("visibleOf")
    fun isVisible(): Boolean = isVisible

    /** The actor's scale on the screen ([getScreenScale]). */
    val screenScale: Float
        @JvmName("screenScaleOf") get() = getScreenScale()

    @JvmName("assignPseudoZ")
    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }

    @JvmName("worldXOf")
    fun getWorldX(): Float = worldX

    @JvmName("assignWorldX")
    fun setWorldX(value: Float) {
        worldX = value
    }

    @JvmName("worldYOf")
    fun getWorldY(): Float = worldY

    @JvmName("assignWorldY")
    fun setWorldY(value: Float) {
        worldY = value
    }

    @JvmName("worldZOf")
    fun getWorldZ(): Float = worldZ

    @JvmName("assignWorldZ")
    fun setWorldZ(value: Float) {
        worldZ = value
    }

    @JvmName("directionOf")
    fun getDirection(): Int = direction

    @JvmName("assignDirection")
    fun setDirection(value: Int) {
        direction = value
    }

    /**
     * Keeps the debug rectangle in step with a new hit rect.
     */
    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectView()
    }

    /**
     * Content is added before updateHitRectView, because the debug view is only attached while
     * content has a parent. Z order is applied once the parent is known.
     */
    override fun doAdded() {
        var child = content
        addChild(child)
        updateHitRectView()
        if (isZOrderUpdate()) updateZOrder()
        super.doAdded()

        projector?.changeEvent?.add(onYProjectionChange)
    }

    /**
     * Marks every event consumed. A second pointer cancels the press unless a drag is already
     * under way. Down records the start point and may start a drag script. Move sets the drag
     * flags from the pressed buttons, and Up clears the press. The current script then gets the
     * event, and an up without any drag becomes a tap.
     */
    override fun doMotion(event: PointerEvent) {
        event.consumed = true

        if (event.getPointerCount() > 1 && !isDragged()) {
            event.setCancelled(true)
            updateDragStartPoint(null)
            return
        }

        if (event.isDownAction) {
            updateDragStartPoint(Vec2(event.x, event.y))
            isHorizontalDragged = false
            isVerticalDragged = false
            if (dragScript==null) {
                var createDragScript = createDragScript
                if (createDragScript!=null) {
                    val newDragScript = createDragScript(this)
                    newDragScript.setCompletionHandler(::clearDragScript)
                    dragScript = newDragScript
                    newDragScript.start()
                }
            }
        } else if (event.isMoveAction) {
            isHorizontalDragged = event.isPrimaryPressed
            isVerticalDragged = event.isSecondaryPressed
        } else if (event.isUpAction) {
            updateDragStartPoint(null)
        }

        updateScriptPlayState()

        val script = script
        if (script is Actor2dScript) {
            script.dispatchEvent(event)
        }

        // The drag flags are set only by move events, so a down followed by an up with no move
        // between them counts as a tap.
        if (event.isUpAction && !isDragged()) tap(event)
    }

    /**
     * Content is removed only if it still has a parent, and the projector listener is dropped to
     * match doAdded.
     */
    override fun doRemoved() {
        val child = content
        if (child.parent!=null) removeChild(child)
        projector?.changeEvent?.remove(onYProjectionChange)
        super.doRemoved()
    }

    /**
     * override to do additional script finish processing
     */
    protected open fun doScriptFinish(script: Script) {

    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // With autodispose set, leaving the stage disposes the actor once.
        if (autodispose && !isDisposed) dispose()
    }

    /**
     * onExit listeners run before the optional dispose, so they still see a live actor.
     */
    open fun exited() {
        doExited()

        var event = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(event)


        if (toDisposeOnExit && !isDisposed) dispose()
    }

    var isIdle = false

    /**
     * Each body transform p holds position in p[0], p[1] and rotation in p[2]. A rectangle's body
     * position is its centre, so half the size, rotated by p[2], is subtracted. Example: 20x10 at
     * rotation 0 with body at (100,50) gives offset (10,5) and world (90,45). For a spline, body i
     * sets point i: its x and y become x and z of a 3D point with y 0, which the spline's
     * projector maps and the container converts to global coordinates.
     */
    override fun frameUpdate(timeMs: Long) {
        super.frameUpdate(timeMs)
        if (physicsBody.isEmpty()) return
        val n = SpineNativeProvider.getNative().getPhysics()
        val content = content
        when(content) {
            is ColorRectangle -> {
                val p = checkNotNull(n.getBodyTransform(physicsBody[0]))
                val size = Vec2(content.width, content.height)
                val offset = size.rotateRadians(p[2]).scale(0.5f)
                worldX = p[0] - offset.components[0]
                worldY = p[1] - offset.components[1]
                rotation = p[2]
            }
            is RenderBatch -> {
                val p = checkNotNull(n.getBodyTransform(physicsBody[0]))
                worldX = p[0]
                worldY = p[1]
                rotation = p[2]
            }
            is SplineStroke -> {
                val projector = content.getProjector()
                val container = content.getContainer()
                for (i in physicsBody.indices) {
                    val p = checkNotNull(n.getBodyTransform(physicsBody[i]))
                    val globalPointPos = container.localToGlobal(projector.projectPoint(Vec3(p[0], 0.0f, p[1])))
                    (content.getPoints())[i] = globalPointPos
                }
            }
        }
    }


    /**
     * True when either flag was set by a move with a button pressed.
     */
    fun isDragged() = isHorizontalDragged || isVerticalDragged

    val isPressed: Boolean
            get() = dragStartPoint!=null

    /** The actor's content as a container (its parts by name), as [getContainer]. */
    val container: DisplayObjectContainer
        @JvmName("containerOfActor") get() = getContainer()

    fun getContainer(): DisplayObjectContainer {
        // Throws a ClassCastException when content is not a container.
        return content as DisplayObjectContainer
    }

    fun getCurrentScript(): Script? {
        // Follows the subScript chain from the top script down to the deepest one.
        return script?.let { generateSequence(it) { s -> s.subScript }.last() }
    }

    /** Drops the actor's scripts: the queued one and the running one are cancelled and none runs after them. */
    fun resetScript() {
        nextScript?.cancel()
        nextScript = null
        val old = script ?: return
        // Cleared before the cancel, as switchScript does, so its finish does not start another.
        script = null
        old.cancel()
    }

    /**
     * Directions 2 and 3 give +1; every other value gives -1.
     */
    val directionSign: Int get() = if (direction == 2 || direction == 3) 1 else -1

    /**
     * The effective display scale, including the z scale and the flip sign, unlike the requested
     * value that scale returns.
     */
    val dobScale: Float
        get() = super.scaleX

    /**
     * Stored in bounds, which feed screenBounds. It does not resize the display object.
     */
    var height: Float
        get() = bounds.height
        set(value) {
            bounds.height = value
        }

    var width: Float
        get() = bounds.width
        set(value) {
            bounds.width = value
        }

    /**
     * Any change re-sorts the actor among its siblings when z-order updating applies.
     */
    override var pseudoZ: Float
        get() = pseudoZValue
        set(value) {
        if (pseudoZValue == value) return
        pseudoZValue = value
        if (isZOrderUpdate()) updateZOrder()
    }

    /**
     * Sets both requested axes. The getter returns the requested x value, not the effective one.
     */
    override var scale: Float
        get() = scaleXValue
        set(value) {
        scaleYValue = value
        scaleXValue = value
        applyScale()
    }

    /**
     * The getter returns the effective display value. Example: after scaleX = 2 at z scale 0.5
     * while flipped, it reads -1.
     */
    override var scaleX: Float
        get() = super.scaleX
        set(value) {
        scaleXValue = value
        applyScale()
    }

    override var scaleY: Float
        get() = super.scaleY
        set(value) {
        scaleYValue = value
        applyScale()
    }

    fun getScreenPosition(): Vec2 {
        return Vec2(screenX, screenY)
    }

    /**
     * Requested scale times the projector's scale at the current or virtual z.
     */
    fun getScreenScale(): Float {
        return scale * getZScale()
    }


    /**
     * Writes the display x directly. The next worldX or worldZ change overwrites it.
     */
    fun setDobX(x: Float) {
        super.x = x
    }

    fun setDobY(y: Float) {
        super.y = y
    }

    /**
     * Maps the actor origin's global x onto -1..1 across the stage width. Example: at x 600 on an
     * 800-wide stage, 600/800*2-1 = 0.5.
     */
    val soundPan: Float
        get() {
        val p = Vec2()
        localToGlobal(p, p)
        return p.components[0] / requireStage().getWidth() * 2 - 1
    }

    fun getWorldPosition(): Vec3 {
        return Vec3(worldX, worldY, worldZ)
    }

    fun getWorldPositionXY(): Vec2 {
        return Vec2(worldX, worldY)
    }

    fun getWorldPositionXZ(): Vec2 {
        return Vec2(worldX, worldZ)
    }

    fun getZScale(): Float {
        // Unlike applyScale, this does not check isProjected; it only needs a projector.
        return projector?.computeScale((if (!virtualWorldZ.isNaN()) virtualWorldZ else worldZ)) ?: 1f
    }

    fun isZOrderUpdate(): Boolean {
        // Also true whenever the parent is a RecentItemSource, whatever the flag says.
        return isZOrderUpdateEnabled || parent is RecentItemSource
    }

    open protected fun doExited() {

    }

    protected open fun doPlayChange(value: Boolean) {
    }

    fun requireProjector(): ChartTransform {
        return projector ?: throw IllegalStateException("stage missing")
    }

    protected open fun doTap(event: PointerEvent) {

    }

    /**
     * Reapplies sibling order and scale, for when the projector or the siblings changed without
     * worldZ changing.
     */
    fun reflectZ() {
        updateZOrder()
        applyScale()
    }

    /**
     * Only clears the handle list. No native call is made, and frameUpdate stops reading bodies.
     */
    fun removeShape() {
        physicsBody.clear()
    }

    fun setChartTransform(t: ChartTransform) {
    }

    /**
     * Queues s behind a running script instead of cancelling it.
     */
    fun runNextScript(s: Script) {
        playScript(s, true, null)
    }

    /**
     * Replaces the current script at once. s is marked forced when the actor plays a simulation.
     */
    fun runScript(s: Script, c: ((Script) -> Unit)? = null) {
        s.forced = isPlaySimulation
        playScript(s, false, c)
    }

    /**
     * A change re-evaluates the mirroring in applyScale and notifies onDirectionChange.
     */
    open var direction = 2
        set(value) {
            if (field==value) return
            field = value
            applyScale()
            onDirectionChange.dispatch()
        }
    /**
     * Compared with direction in applyScale to decide whether the content is mirrored.
     */
    var mcDirection = 2
        set(value) {
            if (field==value) return
            field = value
            applyScale()
        }
    var isFlipX = false
        set(value) {
            if (field==value) return
            field = value
            applyScale()
            onFlipX.dispatch()
        }

    fun setScreenPosition(v: Vec2) {
        screenX = v.components[0]
        screenY = v.components[1]
    }

    /**
     * The actor's place on screen; setting it moves the world position that projects there at
     * the current worldZ.
     */
    var screenX: Float
        get() = super.x
        set(x) {
        val projector: ChartTransform? = if (isProjected) projector else null
        worldX = projector?.toWorldX(x, worldZ) ?: x
    }

    var screenY: Float
        get() = super.y
        set(y) {
        val projector: ChartTransform? = if (isProjected) projector else null
        worldY = projector?.toScreenX(y, worldZ) ?: y
    }

    /**
     * x and y are first mapped at the old z; setting z last re-maps both at the new z.
     */
    fun setWorldPosition(v: Vec3) {
        worldX = v.getComponents()[0]
        worldY = v.getComponents()[1]
        worldZ = v.getComponents()[2]
    }

    fun setWorldPositionXY(v: Vec2) {
        worldX = v.components[0]
        worldY = v.components[1]
    }

    fun setWorldPositionXZ(v: Vec2) {
        worldX = v.components[0]
        worldZ = v.components[1]
    }

    fun tap(event: PointerEvent) {
        event.consumed = false

        doTap(event)
        val script = script
        if (script is Actor2dScript) {
            script.propagateEvent(event)
        }
        onTap.dispatch(event)
    }

    open fun tick(timeMs: Long) {
        check(!isDisposed)
        script?.advance(timeMs)
    }

    /**
     * Keeps siblings sorted by descending depth (pseudoZ, else an actor's worldZ). Children that
     * are invisible or have no depth are skipped, and the walk continues past them. Example:
     * siblings with z [5, 1, 3], with this actor at z 3 last: the backward walk passes z 1 and
     * stops at z 5, so the actor moves to index 1, giving [5, 3, 1].
     */
    fun updateZOrder() {
        val z = if (!pseudoZ.isNaN()) pseudoZ else worldZ
        val parent = parent ?: return

        val indexOf = parent.children.indexOf(this)
        if (indexOf==-1) severe("child is not inside parent")
        var index = indexOf

        // move towards the start while the children there have a smaller z
        var i = indexOf
        while (i != 0) {
            i--
            val nextDob = parent.getChildAt(i)
            if (!nextDob.isVisible) continue
            val childZ = if (!nextDob.pseudoZ.isNaN()) nextDob.pseudoZ else (nextDob as? PhysicsActor)?.worldZ ?: continue
            if (z > childZ) index = i
            else break
        }

        // move towards the end while the children there have a greater z
        val size = parent.children.size
        var j = indexOf
        while (j != size - 1) {
            j++
            val nextDob = parent.getChildAt(j)
            if (!nextDob.isVisible) continue
            val childZ = if (!nextDob.pseudoZ.isNaN()) nextDob.pseudoZ else (nextDob as? PhysicsActor)?.worldZ ?: continue
            if (!(z < childZ)) break
            index = j
        }
        if (indexOf==index) return

        parent.addChildAt(this, index)
    }

    /**
     * Builds one body per spline point and ball-joints each neighbour pair at their midpoint.
     * Example: points (0,0) and (10,0) give half (5,0), so anchor (5,0) on the first body and
     * (-5,0) on the second, which meet at (5,0). With freezeFirst, the first body gets 0 in place
     * of angularFriction. The actor must be on a stage, and the content must be a SplineStroke
     * with at least two points.
     */
    fun addRopeShape(
        linearFriction: Float,
        angularFriction: Float,
        freezeFirst: Boolean = false
    ) {
        val spline = checkNotNull(content as? SplineStroke)
        check(spline.getPoints().size > 1)

        physicsBody.clear()

        val stage = checkNotNull(stage)
        val native = SpineNativeProvider.getNative().getPhysics()

        var i = 0
        // create all bodies
        for(point in spline.getPoints()) {
            val body = native.createBody(stage.getWorldTime(), point.components[0], point.components[1], 0.0f, 0f, 1f, 0f, 0f, 0f)
            native.addBoxShape(body, linearFriction, linearFriction, if (freezeFirst && i == 0) 0.0f else angularFriction)
            physicsBody.add(body)
            i++
        }

        // create joints at the middle between neighbouring points
        for(i in 0 until spline.getPoints().size-1) {
            val half = spline.getPoints()[i+1].minus(spline.getPoints()[i]).scale(0.5f)
            native.createJointBall(physicsBody[i], physicsBody[i+1], half.components[0], half.components[1], -half.components[0], -half.components[1])
        }
    }

    /**
     * Like the other addRopeShape, but each body gets inertia, the joints use the fixed
     * anchorPoint, and the joint handles are returned in pair order.
     */
    fun addRopeShape(
        linearFriction: Float,
        angularFriction: Float,
        anchorPoint: Vec2,
        inertia: Float,
        inertiaHead: Boolean = false,
        freezeFirst: Boolean = false
    ): ArrayList<Long> {
        val spline = checkNotNull(content as? SplineStroke)
        check(spline.getPoints().size > 1)

        physicsBody.clear()

        val stage = checkNotNull(stage)
        val native = SpineNativeProvider.getNative().getPhysics()

        var i = 0
        // create all bodies
        for(point in spline.getPoints()) {
            val body = native.createBody(stage.getWorldTime(), point.components[0], point.components[1], 0.0f, 0.0f, 1.0f, inertia, 0f, 0f)
            native.addBoxShape(body, linearFriction, linearFriction, if (freezeFirst && i == 0) 0.0f else angularFriction)
            physicsBody.add(body)
            i++
        }

        // create joints
        val joints = ArrayList<Long>()
        for(i in 0 until spline.getPoints().size-1) {
            if (inertiaHead) {
                 // i = 0 gives -1, i = 1 gives +1, and so on. On this path both bodies get the
                 // same signed anchor.
                 val direction = ((i%2)*2.0f-1) // the anchor sign alternates from joint to joint
                 val joint = native.createJointBall(physicsBody[i], physicsBody[i+1], anchorPoint.components[0]*direction, anchorPoint.components[1]*direction, anchorPoint.components[0]*direction, anchorPoint.components[1]*direction)
                 joints.add(joint)
            } else {
                 val joint = native.createJointBall(physicsBody[i], physicsBody[i+1], anchorPoint.components[0], anchorPoint.components[1], -anchorPoint.components[0], -anchorPoint.components[1])
                 joints.add(joint)
            }
        }
        return joints
    }

    /**
     * Creates a physics body at the world position and attaches a box shape of the content size to it
     */
    fun addBoxShape(
        midshift: Float,
        dens: Float = 0.4f,
        fric: Float = 1.0f,
        rest: Float = 0.0f,
        agvel: Float = 0.0f,
        lnvelx: Float = 0.0f
    ) {
        // Requires ColorRectangle content and a stage. The body starts at the current world
        // position and rotation, and frameUpdate later treats its position as the rectangle's
        // centre.
        val rect = checkNotNull(content as? ColorRectangle)
        physicsBody.clear()

        val stage = checkNotNull(stage)
        val native = SpineNativeProvider.getNative().getPhysics()

        val body = native.createBody(stage.getWorldTime(), worldX, worldY, rotation, dens, fric, rest, agvel, lnvelx)
        native.addBoxShape(body, rect.width, rect.height, midshift)
        physicsBody.add(body)
    }

    /**
     * Creates a physics body at the world position and attaches a convex shape of the content vertices to it
     */
    fun addConvexShape(
        midshift: Float,
        dens: Float = 0.4f,
        fric: Float = 1.0f,
        rest: Float = 0.0f,
        agvel: Float = 0.0f,
        lnvelx: Float = 0.0f
    ) {
        val rect = checkNotNull(content as? RenderBatch)
        physicsBody.clear()

        val stage = checkNotNull(stage)
        val native = SpineNativeProvider.getNative().getPhysics()

        val body = native.createBody(stage.getWorldTime(), worldX, worldY, rotation, dens, fric, rest, agvel, lnvelx)
        // Flattens the points to x0, y0, x1, y1, ... Example: (1,2) and (3,4) give [1, 2, 3, 4].
        val vertices = FloatArray(rect.points.size*2)
        for(i in vertices.indices) {
            vertices[i] = if (i % 2 == 0) rect.points[i/2].components[0] else rect.points[i/2].components[1]
        }
        native.addConvexShape(body, vertices, midshift)
        physicsBody.add(body)
    }

    /**
     * Indexes into both actors' handle lists, so each index must exist or the list access throws.
     */
    fun addJointBall(actorB: PhysicsActor, bodyIndexA: Int, bodyIndexB: Int, anchorA: Vec2, anchorB: Vec2): Long{
        return SpineNativeProvider.getNative().getPhysics().createJointBall(physicsBody[bodyIndexA], actorB.physicsBody[bodyIndexB],
            anchorA.components[0], anchorA.components[1], anchorB.components[0], anchorB.components[1])
    }

    /**
     * Applies the same torque to every body, so a rope gets it once per point.
     */
    fun applyTorque(t: Float) {
        val native = SpineNativeProvider.getNative().getPhysics()
        for(body in physicsBody) native.applyTorque(body, t)
    }

    /** helpers **/
    @JvmOverloads
    fun autoSizeAndHitArea(minWidth: Int = -1, minHeight: Int = -1) {
        val minWidthCalc = if (minWidth==-1) (30 * FeatureFlags.getScale()).toInt() else minWidth
        val minHeightCalc = if (minHeight==-1) (30 * FeatureFlags.getScale()).toInt() else minHeight

        val boundsVec2 = Vec2()
        DisplayUtil.getWorldPosition(content, boundsVec2)
        width = boundsVec2.components[0] * scale
        height = boundsVec2.components[1] * scale
        boundsVec2.components[0] = max(boundsVec2.components[0], minWidthCalc / scale)
        boundsVec2.components[1] = max(boundsVec2.components[1], minHeightCalc / scale)
        hitRect = Rectangle(-boundsVec2.components[0] / 2, -boundsVec2.components[1] / 2, boundsVec2.components[0], boundsVec2.components[1])
    }

    /**
     * Clearing nextScript before cancelling means nothing queued can start from the cancel.
     * Setting the ticker through its setter removes the tick listener. Content is disposed only
     * when it is no longer attached.
     */
    override fun dispose() {
        super.dispose()

        if (ticker!=null) {
            ticker = null
        }
        if (nextScript!=null) nextScript = null
        val script = this.script
        if (script!=null) {
            if (script.running) script.cancel()
            this.script = null
        }

        val content = content
        if (content.parent==null && !content.isDisposed) {
            content.dispose()
        }

        var event = ActorEvent("disposed", this)
        onDisposed.dispatch(event)
    }

    /** events **/
    fun controlPoint() {
        // Notifies listeners first, then tries to start the queued script.
        startNextScript()
    }

    private fun clearDragScript(it: Script) {
        dragScript = null
    }

    /**
     * With no current script the queued one starts at once, and a stopped current script leaves it
     * waiting. Otherwise the current script is cancelled, and the queued one starts only if that
     * cancel cleared script through the finish listener.
     */
    private fun startNextScript() {
        onControlPoint.dispatch(null)

        val nextScript = nextScript
        if (nextScript!=null) {
            val script = script
            if (script!=null) {
                if (!script.running) return
                script.cancel()
                if (this.script!=null) {
                    return
                }
            }
            this.nextScript = null
            switchScript(nextScript)
        }
    }

    /**
     * If s is already current or queued, the callback runs at once. Any other queued script is
     * cancelled. s starts immediately when runNext is false, nothing is running, or the actor is
     * idle, and only then is the callback attached to its finish. Otherwise s is just queued.
     */
    private fun playScript(s: Script, runNext: Boolean, callback: ((Script) -> Unit)?) {
        if (script === s || nextScript === s) {
            callback?.invoke(s)
            return
        }
        if (nextScript != null) {
            nextScript!!.cancel()
            nextScript = null
        }

        var script = this.script
        if (!runNext || script == null || !script.running || isIdle) {
            s.finishEvent.add { invokeScriptCallback(callback, s, it as Script) }
            switchScript(s)
            return
        }

        nextScript = s
    }

    /**
     * Passes the script that was started, not the finish event's data.
     */
    private fun invokeScriptCallback(c: ((Script) -> Unit)?, s: Script, it: Script) {
        c?.invoke(s)
    }

    private fun updateDragStartPoint(value: Vec2?) {
        if (dragStartPoint == value) return
        dragStartPoint = value
        onPressChange.dispatch()
    }

    /**
     * script is nulled before the cancel, so the finish listener's identity check fails and the
     * cancel cannot chain into nextScript.
     */
    private fun switchScript(s: Script) {
        val oldScript = script
        if (oldScript != null) {
            script = null
            oldScript.cancel()
        }

        script = s
        (s as? Actor2dScript)?.setActor(this)
        s.start()
    }

    /**
     * Applies scale, projection scale, direction and flip to the display object scale
     */
    private fun applyScale() {
        val isReversed = direction != mcDirection && (direction == 1 || direction == 2)
        val isFlipped = !(isFlipX and isReversed or (!isFlipX and !isReversed))
        val z = if (isProjected && projector!=null) projector!!.computeScale(if (virtualWorldZ.isNaN()) worldZ else virtualWorldZ) else 1f
        super.scaleX = scaleXValue * z * (if (isFlipped) -1 else 1)
        super.scaleY = scaleYValue * z
    }

    /**
     * The debug rectangle exists only while isHitRectVisible is set and a hit rect exists. It is a
     * child only while content is attached, and it is resized to the hit rect each call.
     */
    private fun updateHitRectView() {
        /** create or remove the hit rect view **/
        val hitRect = hitRect

        val isHitRectView = isHitRectVisible && hitRect!=null
        if ((hitRectView!=null) != isHitRectView) {
            if (isHitRectView) {
                if (hitRectView==null) {
                    hitRectView = ColorRectangle()
                    hitRectView!!.color = 0xFF9600
                    hitRectView!!.alpha = 0.5f
                }
            } else {
                hitRectView = null
            }
        }
        val view = hitRectView
        if (view!=null) {
            val isChild = isHitRectView && content.parent != null
            if ((view.parent !=null) != isChild) {
                if (isChild) addChild(view) else removeChild(view)
            }
            if (view.parent!=null && hitRect!=null) {
                view.x = hitRect.x
                view.y = hitRect.y
                view.width = hitRect.width
                view.height = hitRect.height
            }
        }
    }

    /**
     * Only the top script's enabled flag is set; sub-scripts are not touched here.
     */
    private fun updateScriptPlayState() {
        val play = isPlay
        script?.enabled = play
    }

    /**
     * Unsubscribes itself, then ignores any script that is no longer current. It clears script and
     * runs the doScriptFinish hook. A cancelled script ends the chain; otherwise the queued script
     * starts.
     */
    private val onScriptFinish = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            handleScriptFinish(data as Script)
        }

        private fun handleScriptFinish(data: Script) {
            data.finishEvent.remove(this)
            if (script !== data) return
            script = null
            doScriptFinish(data)
            if (data.cancelled) return
            val nextScript = nextScript ?: return
            this@PhysicsActor.nextScript = null
            switchScript(nextScript)
        }
    }

}
