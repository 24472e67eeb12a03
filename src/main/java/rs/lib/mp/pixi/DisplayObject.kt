/*
 * Implements the base node of a 2D scene graph: each object keeps local transform, visibility,
 * enable, alpha, colour and clip settings and derives world values from its parent chain. Most
 * setters only raise dirty flags, and the world getters (worldTransform, worldAlpha,
 * isWorldVisible, worldClipRect) recompute lazily from the parent's world value, so reading a
 * child first brings its ancestors up to date. Coordinate helpers map points and rectangles
 * between local and global space through the cached world matrix. Stage attachment, add and
 * remove, motion and disposal each run overridable hooks and lazily created dispatchers in a fixed
 * order, and stage and frame calls are checked against the owning thread.
 */
package rs.lib.mp.pixi

import app.util.CacheBuster
import app.color.ColorVectors
import app.geometry.Vec2
import app.geometry.Vec3
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.severe
import rs.core.thread.ThreadController
import app.util.AdsState
import app.util.Clock
import app.util.PropertyAccessor
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

abstract class DisplayObject {
    /**
     * Captured at construction; checkNotNull throws if Clock has no thread controller yet, so
     * objects can only be built once it exists.
     */
    val threadController: ThreadController = checkNotNull(Clock.threadController())

    var disposeConstructionStack: Exception? = null

    open var isDisposed = false
        protected set

    @JvmField
    var parent: DisplayObjectContainer? = null

    /**
     * Each _onX backing field stays null until its public getter is first read, and internal
     * dispatch sites use ?.dispatch, so objects nobody listens to never allocate dispatchers.
     */
    private var _onMotion: EventDispatcher<PointerEvent>? = null

    val onMotion: EventDispatcher<PointerEvent>
        get() {
            if (_onMotion == null) _onMotion = EventDispatcher<PointerEvent>()
            return _onMotion!!
        }

    private var _onAdded: EventDispatcher2? = null

    val onAdded: EventDispatcher2
        get() {
            if (_onAdded == null) _onAdded = EventDispatcher2()
            return _onAdded!!
        }

    private var _onRemoved: EventDispatcher2? = null

    val onRemoved: EventDispatcher2
        get() {
            if (_onRemoved == null) _onRemoved = EventDispatcher2()
            return _onRemoved!!
        }

    private var _onAddedToStage: EventDispatcher2? = null

    val onAddedToStage: EventDispatcher2
        get() {
            if (_onAddedToStage == null) _onAddedToStage = EventDispatcher2()
            return _onAddedToStage!!
        }

    private var _onRemovedFromStage: EventDispatcher2? = null

    val onRemovedFromStage: EventDispatcher2
        get() {
            if (_onRemovedFromStage == null) _onRemovedFromStage = EventDispatcher2()
            return _onRemovedFromStage!!
        }

    private var _onWorldTransformChange: EventDispatcher2? = null

    val onWorldTransformChange: EventDispatcher2
        get() {
            if (_onWorldTransformChange == null) _onWorldTransformChange = EventDispatcher2()
            return _onWorldTransformChange!!
        }

    var name: String? = null
        set(value) {
            field = value
            // Keeps nameHash in step with name so lookups can compare hashes; a null name gives
            // hash 0.
            nameHash = if (value == null) 0u else hash.Hash32.hash(value)
        }

    var nameHash: UInt = 0u
        private set

    @JvmField
    var data: Any? = null

    /**
     * Created eagerly, unlike the lazily built dispatchers above; it fires with the new value
     * before the world-visible flag is raised.
     */
    val onVisibleChange = EventDispatcher<Boolean>()

    protected var isWorldVisibleInvalid = true

    open var isVisible = true
        set(value) {
            // Assigning the current value returns early, so no event fires and nothing is
            // invalidated.
            if (field == value) return
            field = value
            if ((name == "cat") && (AdsState.running)) {
                severe("visibility change for cat value=$value")
            }
            onVisibleChange.dispatch(value)
            invalidateWorldVisible()
        }

    open var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            // Unlike visibility, enabled state is recomputed eagerly here rather than on read.
            updateWorldEnabled()
        }

    /**
     * Lazy: the getter recomputes from the parent chain only while isWorldVisibleInvalid is set,
     * so it is true only when this object and every ancestor are visible.
     */
    var isWorldVisible = true
        get() {
            if (isWorldVisibleInvalid) updateWorldVisible()
            return field
        }

    open var isWorldEnabled = true

    @JvmField
    var mask: DisplayObject? = null

    var clipRect: Rectangle? = null
        set(value) {
            if (field != value) {
                field = value
                invalidateWorldClipRect()
            }
        }

    /**
     * Reused buffer; worldClipRect returns this same instance, so callers that keep it see later
     * updates.
     */
    private val _worldClipRect = Rectangle(0f, 0f, 0f, 0f)

    val worldClipRect: Rectangle
        get() {
            if (isWorldClipRectInvalid) updateWorldClipRect()
            return _worldClipRect
        }

    @JvmField
    protected var isWorldClipRectInvalid = true

    /**
     * Combines the own clipRect, mapped to global space through this object's world transform,
     * with the parent's world clip; a parent world clip of zero area counts as no clip. Example:
     * parent world clip (0,0,100,100) and own global clip (50,50,100,100) give x=50, y=50,
     * maxX=100, maxY=100, so (50,50,50,50).
     */
    private fun updateWorldClipRect() {
        if (!isWorldClipRectInvalid) return
        val parent = this.parent
        val clipRect = this.clipRect
        if (parent != null) {
            val parentWorldClipRect = parent.worldClipRect
            // toIgnoreParentWorldTransform also detaches this object from the parent's clipping,
            // matching how the transform ignores the parent.
            if ((parentWorldClipRect.area() > 0f) && !toIgnoreParentWorldTransform) {
                if (clipRect == null) {
                    _worldClipRect.x = parentWorldClipRect.x
                    _worldClipRect.y = parentWorldClipRect.y
                    _worldClipRect.width = parentWorldClipRect.width
                    _worldClipRect.height = parentWorldClipRect.height
                } else {
                    // Intersection of the parent's world clip rect and our own
                    rectLocalToGlobal(clipRect, _worldClipRect)
                    val x = max(parentWorldClipRect.x, _worldClipRect.x)
                    val y = max(parentWorldClipRect.y, _worldClipRect.y)
                    val maxX =
                        min(parentWorldClipRect.x + parentWorldClipRect.width, _worldClipRect.x + _worldClipRect.width)
                    val maxY =
                        min(parentWorldClipRect.y + parentWorldClipRect.height, _worldClipRect.y + _worldClipRect.height)
                    _worldClipRect.x = x
                    _worldClipRect.y = y
                    _worldClipRect.width = maxX - x
                    _worldClipRect.height = maxY - y
                }
            } else if (clipRect != null) {
                // No usable parent clip, so the own clip alone, taken as the global bounding box
                // of its four corners.
                rectLocalToGlobal(clipRect, _worldClipRect)
            } else {
                // Neither parent clip nor own clip: a zero rect, which children read as "no clip"
                // via the area check above.
                _worldClipRect.x = 0f
                _worldClipRect.y = 0f
                _worldClipRect.width = 0f
                _worldClipRect.height = 0f
            }
        }
        isWorldClipRectInvalid = false
    }

    private fun onTransformChanged() {
        // Raises only this object's transform and clip-rect flags in this class; the matrix itself
        // is rebuilt on the next worldTransform read.
        invalidateWorldTransform(false)
    }

    private fun updateWorldVisible() {
        if (!isWorldVisibleInvalid) return
        val parent = this.parent
        // Reading parent.isWorldVisible recurses upward, so the whole ancestor chain is brought up
        // to date before this value is stored.
        isWorldVisible = if (parent != null) {
            isVisible && parent.isWorldVisible
        } else {
            isVisible
        }
        isWorldVisibleInvalid = false
    }

    var pivotX = 0f
        set(value) {
            // Changes smaller than EPS are ignored so no invalidation happens; at magnitudes
            // around 1 the float spacing (about 1.2e-7) already exceeds EPS, so in practice only
            // equal values are skipped there.
            if (-EPS < value - field && value - field < EPS) return
            field = value
            onTransformChanged()
        }

    var pivotY = 0f
        set(value) {
            if (-EPS < value - field && value - field < EPS) return
            field = value
            onTransformChanged()
        }

    open var x = 0f
        set(value) {
            // Compares against the x getter rather than the field, so a subclass override of x
            // takes part in the check.
            if (-EPS < value - x && value - x < EPS) return
            field = value
            onTransformChanged()
        }

    open var y = 0f
        set(value) {
            if (-EPS < value - y && value - y < EPS) return
            field = value
            onTransformChanged()
        }

    open var scaleX = 1f
        set(value) {
            if (-EPS < value - field && value - field < EPS) return
            field = value
            onTransformChanged()
        }

    open var scaleY = 1f
        set(value) {
            if (-EPS < value - field && value - field < EPS) return
            field = value
            onTransformChanged()
        }

    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }

    /**
     * COORDINATE_SPACE_LOCAL places this object in its parent's space; any other value makes
     * updateWorldTransform use the grandparent instead.
     */
    var coordinateSpace: Int = COORDINATE_SPACE_LOCAL

    /**
     * Angle in radians, as it is passed straight to cos and sin.
     */
    var rotation = 0f
        set(value) {
            if (-EPS < value - field && value - field < EPS) return
            field = value
            onTransformChanged()
        }

    private var _worldAlpha = 1f

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true
    }

    open var alpha: Float = 1f
        set(value) {
            // NaN is only logged: every comparison with NaN is false, so the EPS check below does
            // not return and NaN is stored.
            if (value.isNaN()) {
                severe("NaN alpha")
            }
            if (-EPS < value - field && value - field < EPS) return
            field = value
            invalidateWorldAlpha()
        }

    @JvmField
    var buttonMode = false
    /**
     * When non-null, its first six entries replace the matrix built from x, y, scale, rotation and
     * pivot, in the same layout as the world transform; editing the array in place needs a call to
     * customTransformUpdated.
     */
    var customTransform: FloatArray? = null
        set(value) {
            field = value
            customTransformUpdated()
        }

    @JvmField
    protected val _worldTransform = Matrix2DFactory.create()
    @JvmField
    protected var isWorldTransformInvalid = true
    @JvmField
    protected var isWorldAlphaInvalid = true
    @JvmField
    protected var isColorTransformInvalid = false

    private var compositeColorTransform: FloatArray? = null

    open fun getCompositeColorTransform(): FloatArray? = compositeColorTransform

    protected open fun setCompositeColorTransform(value: FloatArray?) {
        compositeColorTransform = value
    }

    @JvmField
    protected var _colorTransform: FloatArray? = null

    fun applyColorTransform() {
        updateColorTransform()
    }

    /**
     * Writes the colour into entries 4..6 of the shared colour vector with entries 0..2 zeroed and
     * entry 3 set to 1; multColor writes the opposite pattern into the same vector.
     */
    open var color = 0
        set(colorValue) {
            // Only the field is compared, so after multColor has overwritten the vector, assigning
            // the same colour again returns here without rewriting it.
            if (field == colorValue) return
            field = colorValue
            // Allocates the colour vector on first use; updateColorTransform is a no-op here and
            // lets subclasses push the vector to rendering.
            val targetColor = requestColorTransform()
            val colorVector = Vec3(colorValue)
            targetColor[0] = 0.0f
            targetColor[1] = 0.0f
            targetColor[2] = 0.0f
            targetColor[3] = 1f
            targetColor[4] = colorVector[0]
            targetColor[5] = colorVector[1]
            targetColor[6] = colorVector[2]
            targetColor[7] = 0.0f
            updateColorTransform()
        }

    open var multColor = 0xFFFFFF
        set(colorValue) {
            if (field == colorValue) return
            field = colorValue
            val targetColor = requestColorTransform()
            // Multiplier in entries 0..2, offsets 4..6 zero; 0xFFFFFF is the starting value, so
            // assigning it first returns early.
            val colorVector = Vec3(colorValue)
            targetColor[0] = colorVector[0]
            targetColor[1] = colorVector[1]
            targetColor[2] = colorVector[2]
            targetColor[3] = 1f
            targetColor[4] = 0f
            targetColor[5] = 0f
            targetColor[6] = 0f
            targetColor[7] = 0f
            updateColorTransform()
        }

    open var distanceMeters: Float
        get() = _distanceMeters
        set(value) {
            _distanceMeters = value
        }

    open var pseudoZ: Float = Float.NaN

    var isHit = false

    var isInteractive = false
        set(value) {
            // Only an actual change reaches doSetInteractive, so subclasses see each transition
            // once.
            if (field != value) {
                field = value
                doSetInteractive(value)
            }
        }

    var hitRect: Rectangle? = null
        get() = field
        set(value) {
            // Unlike isInteractive, every assignment calls the hook, even with an equal rectangle.
            field = value
            doAfterHitRectChange()
        }

    protected var isAddingToStage = false
    @JvmField
    protected var isRenderable = false
    @JvmField
    protected var isFrameUpdateEnabled = false

    private var stageRoot: Stage? = null

    open fun getStageRoot(): Stage? = stageRoot

    /**
     * Attaching sets stageRoot and stage before doStageAdded and listeners run, with
     * isAddingToStage true for their duration; detaching runs listeners and doStageRemoved while
     * stage is still set and clears both afterwards.
     */
    open fun setStageRoot(value: Stage?) {
            // Throws or reports when called off the owning thread, so stage changes have to come
            // from that thread.
            threadController.checkThread()
            if (stageRoot === value) return
            if (value != null) {
                stageRoot = value
                stage = value
                isAddingToStage = true
                doStageAdded()
                _onAddedToStage?.dispatch()
                isAddingToStage = false
            } else {
                _onRemovedFromStage?.dispatch()
                doStageRemoved()
                stageRoot = null
                stage = null
            }
        }

    var stage: Stage? = null
        get() {
            return field
        }

    /**
     * When true, the parent's world matrix is replaced by identity, so x and y are used as global
     * coordinates, and the parent's clip is ignored.
     */
    var toIgnoreParentWorldTransform = false

    /**
     * Hit test for a point in global coordinates
     * @param globalX - global x
     * @param globalY - global y
     */
    open fun globalHitTest(globalX: Float, globalY: Float): Boolean {
        // Only this object's own flag is checked, not isWorldVisible.
        if (!isVisible) return false
        // Invert the world transform to get the point in local coordinates
        var tm = worldTransform
        val a = tm[0]
        val b = tm[1]
        val c = tm[2]
        val d = tm[3]
        val e = tm[4]
        val f = tm[5]
        // Inverts the 2x3 affine [a b c; d e f]; a zero scale makes the determinant 0, so the
        // reciprocal is infinite and the local point becomes non-finite.
        val det = 1.0f / (a * e - b * d)
        val invA = e * det
        val invB = -b * det
        val invC = (b * f - e * c) * det
        val invD = -d * det
        val invE = a * det
        val invF = (c * d - a * f) * det
        val x = invA * globalX + invB * globalY + invC
        val y = invD * globalX + invE * globalY + invF
        return hitTest(x, y)
    }

    /**
     * Check if local point lay inside display object hit bounding rect
     */
    open fun hitTest(localX: Float, localY: Float): Boolean {
        // No hitRect means nothing is ever hit.
        return hitRect?.contains(localX, localY) ?: false
    }

    open fun wantHitTest(): Boolean {
        return hitRect != null
    }


    open fun dragged() {
    }

    /**
     * The subclass hook runs before listeners, so listeners see any state doMotion changed.
     */
    fun motion(e: PointerEvent) {
        doMotion(e)
        _onMotion?.dispatch(e)
    }

    protected open fun doMotion(e: PointerEvent) {
    }

    protected open fun doAdded() {

    }

    protected open fun doRemoved() {

    }

    /**
     * Hook first, then listeners; afterRemoved keeps the same order.
     */
    fun afterAdded() {
        doAdded()
        _onAdded?.dispatch()
    }

    fun afterRemoved() {
        doRemoved()
        _onRemoved?.dispatch()
    }

    private var _distanceMeters = Float.NaN


    fun isOnStage(): Boolean {
        return stage != null
    }

    /**
     * Builds world = parent world * local as a 2x3 affine in entries 0..5 (x' = [0]x + [1]y + [2],
     * y' = [3]x + [4]y + [5]).
     */
    protected open fun updateWorldTransform() {
        var parent = this.parent
        var cn: Float
        var sn: Float
        if (parent == null) {
            // A parentless object is at identity; the return skips clearing
            // isWorldTransformInvalid and dispatching, so every read rebuilds it and a later
            // parent assignment takes effect.
            _worldTransform[0] = 1F
            _worldTransform[1] = 0F
            _worldTransform[2] = 0F
            _worldTransform[3] = 0F
            _worldTransform[4] = 1F
            _worldTransform[5] = 0F
            _worldTransform[6] = 0F
            _worldTransform[7] = 0F
            _worldTransform[8] = 1F
            return
        }
        // disregarding parent if need be
        if (coordinateSpace != COORDINATE_SPACE_LOCAL) {
            // Skipping one level places this object in the grandparent's space; checkNotNull
            // throws if the parent has no parent.
            parent = parent.parent
        }
        val parentWorldTransform = checkNotNull(parent).worldTransform
        var pa = parentWorldTransform[0]
        var pb = parentWorldTransform[1]
        var pc = parentWorldTransform[2]
        var pd = parentWorldTransform[3]
        var pe = parentWorldTransform[4]
        var pf = parentWorldTransform[5]
        if (toIgnoreParentWorldTransform) {
            pa = 1f
            pe = 1f
            pf = 0f
            pb = 0f
            pc = 0f
            pd = 0f
        }
        val mat = customTransform
        var ma: Float
        var mb: Float
        var mc: Float
        var md: Float
        var me: Float
        var mf: Float
        if (mat != null) {
            ma = mat[0]
            mb = mat[1]
            mc = mat[2]
            md = mat[3]
            me = mat[4]
            mf = mat[5]
        } else {
            val rotation = this.rotation
            if (rotation != 0F) {
                cn = cos(rotation.toDouble()).toFloat()
                sn = sin(rotation.toDouble()).toFloat()
            } else {
                cn = 1F
                sn = 0F
            }
            ma = cn * scaleX
            mb = -sn * scaleY
            // The translation is chosen so the pivot lands at (x, y). Example: scale 2, no
            // rotation, pivotX 10, x 100 gives ma=2 and mc=100-2*10=80, so local 10 maps to
            // 2*10+80=100.
            mc = x - ma * pivotX - mb * pivotY
            md = sn * scaleX
            me = cn * scaleY
            mf = y - me * pivotY - md * pivotX
        }
        // concat
        _worldTransform[0] = pa * ma + pb * md
        _worldTransform[1] = pa * mb + pb * me
        _worldTransform[2] = pa * mc + pb * mf + pc
        _worldTransform[3] = ma * pd + md * pe
        _worldTransform[4] = mb * pd + me * pe
        _worldTransform[5] = pd * mc + pe * mf + pf
        isWorldTransformInvalid = false
        // Listeners fire only after the flag is cleared, so reading worldTransform inside them
        // does not recurse into a rebuild.
        _onWorldTransformChange?.dispatch()
    }

    open fun dispose() {
        // A second call only logs and detaches again, with no hooks run a second time.
        if (isDisposed) {
            severe("DisplayObject() Attempt to dispose for the second time, name=$name")
            parent?.removeChild(this)
            return
        }
        // Set before the hooks, so a dispose call made from inside them takes the branch above.
        isDisposed = true
        beforeDispose()
        doDispose()
        // Detaching comes last, so beforeDispose and doDispose still see the parent.
        parent?.removeChild(this)
    }

    protected open fun doDispose() {

    }

    fun customTransformUpdated() {
        onTransformChanged()
    }

    open fun beforeDispose() {

    }

    /**
     * Accessor objects route through the alpha, x and y setters, so values written through them
     * get the same EPS checks and invalidation.
     */
    val alphaWrapper: PropertyAccessor<Float> = object : PropertyAccessor<Float> {
        override fun set(value: Float) {
            alpha = value
        }

        override fun get(): Float {
            return alpha
        }
    }

    val xWrapper: PropertyAccessor<Float> = object : PropertyAccessor<Float> {
        override fun set(value: Float) {
            x = value
        }

        override fun get(): Float {
            return x
        }
    }

    val yWrapper: PropertyAccessor<Float> = object : PropertyAccessor<Float> {
        override fun set(value: Float) {
            y = value
        }

        override fun get(): Float {
            return y
        }
    }


    /**
     * Convert src rectangle to global coordinates
     * @param dst - if dst is null then a new rectangle will be returned
     * else [dst] is reused and returned
     * */
    fun rectLocalToGlobal(src: Rectangle, dst: Rectangle? = null): Rectangle {
        // All four corners are mapped and their bounding box taken, so the result also covers
        // rotated objects. Example: 90° rotation maps rect (0,0,10,20) to corners (0,0), (0,10),
        // (-20,0), (-20,10), giving (-20,0,20,10).
        val localCorners = arrayOf(
            Vec2(src.x, src.y),
            Vec2(src.x + src.width, src.y),
            Vec2(src.x, src.y + src.height),
            Vec2(src.x + src.width, src.y + src.height)
        )
        // Sentinels far outside any expected coordinate so the first corner replaces both.
        val minPoint = Vec2(1e33f)
        val maxPoint = Vec2(-1e33f)
        for (i in 0..3) {
            localToGlobal(localCorners[i], localCorners[i])
            minPoint[0] = min(localCorners[i][0], minPoint[0])
            minPoint[1] = min(localCorners[i][1], minPoint[1])
            maxPoint[0] = max(localCorners[i][0], maxPoint[0])
            maxPoint[1] = max(localCorners[i][1], maxPoint[1])
        }
        if (dst == null) {
            return Rectangle(
                minPoint[0],
                minPoint[1],
                maxPoint[0] - minPoint[0],
                maxPoint[1] - minPoint[1]
            )
        } else {
            dst.x = minPoint[0]
            dst.y = minPoint[1]
            dst.width = maxPoint[0] - minPoint[0]
            dst.height = maxPoint[1] - minPoint[1]
            return dst
        }
    }

    /**
     * Convert src rectangle from global coordinates to local coordinates
     * @param dst - if dst is null then a new rectangle will be returned
     * else [dst] is reused and returned
     * */
    fun rectGlobalToLocal(src: Rectangle, dst: Rectangle? = null): Rectangle {
        // Only the first and opposite corners are mapped; width and height are differences of
        // those two local points, not a bounding box.
        val globalCorners = arrayOf(
            Vec2(src.x, src.y),
            Vec2(src.x + src.width, src.y + src.height)
        )
        globalToLocal(globalCorners[0], globalCorners[0])
        globalToLocal(globalCorners[1], globalCorners[1])
        if (dst == null) {
            return Rectangle(
                globalCorners[0][0],
                globalCorners[0][1],
                globalCorners[1][0] - globalCorners[0][0],
                globalCorners[1][1] - globalCorners[0][1]
            )
        } else {
            dst.x = globalCorners[0][0]
            dst.y = globalCorners[0][1]
            dst.width = globalCorners[1][0] - globalCorners[0][0]
            dst.height = globalCorners[1][1] - globalCorners[0][1]
            return dst
        }
    }

    /**
     * Convert source vector from local coordinates to global coordinates
     * @param dst - if dst is null then a new Vec2(0,0) object will be returned
     * else [dst] is returned
     * */
    @JvmOverloads
    fun localToGlobal(source: Vec2, dst: Vec2? = null): Vec2 {
        val result = dst ?: Vec2(0f, 0f)
        val worldTransform = worldTransform
        // Renames matrix entries so the code reads as x' = a*x + c*y + e, y' = b*x + d*y + f.
        val a = worldTransform[0]
        val b = worldTransform[3]
        val c = worldTransform[1]
        val d = worldTransform[4]
        val e = worldTransform[2]
        val f = worldTransform[5]
        val localX = source[0]
        val localY = source[1]
        result[0] = a * localX + c * localY + e
        result[1] = d * localY + b * localX + f
        return result
    }

    /**
     * Convert src scalar along X axis
     */
    fun distanceLocalToGlobal(src: Float): Float {
        // Measures only the x shift between the mapped origin and (src, 0). Example: scaleX 2, no
        // rotation, src 5 gives (10 + tx) - tx = 10.
        val localOrigin = Vec2(0f, 0f)
        val globalPoint = Vec2(src, 0f)
        // Both points are mapped in place, so the two Vec2s are the only allocations.
        return localToGlobal(globalPoint, globalPoint)[0] - localToGlobal(localOrigin, localOrigin)[0]
    }

    /**
     * Convert source vector from global coordinates to local coordinates
     * @param dst - if dst is null then a new Vec2(0,0) object will be returned
     * else [dst] is returned
     * */
    @JvmOverloads
    fun globalToLocal(source: Vec2, dst: Vec2? = null): Vec2 {
        val result = dst ?: Vec2(0f, 0f)
        val worldTransform = worldTransform
        val a = worldTransform[0]
        val b = worldTransform[3]
        val c = worldTransform[1]
        val d = worldTransform[4]
        val e = worldTransform[2]
        val f = worldTransform[5]
        val globalX = source[0]
        val globalY = source[1]
        // Solves the 2x2 system with the determinant, so it works for any invertible transform,
        // including a 90 degree rotation.
        val det = a * d - c * b
        // Cramer's rule: from gx-e = a*x + c*y and gy-f = b*x + d*y; a zero determinant yields
        // non-finite results.
        val y =
            (a * (globalY - f) - b * (globalX - e)) / det
        result[1] = y
        val x = (d * (globalX - e) - c * (globalY - f)) / det
        result[0] = x
        return result
    }

    /**
     * Convert src scalar float value along X axis
     */
    fun distanceGlobalToLocal(src: Float): Float {
        val localOrigin = Vec2(0f, 0f)
        val localPoint = Vec2(src, 0f)
        // The origin is mapped into a fresh Vec2 while the other point is reused in place; the
        // result is the x difference, as in distanceLocalToGlobal.
        return globalToLocal(localPoint, localPoint)[0] - globalToLocal(localOrigin)[0]
    }

    open fun updateColorTransform() {
    }

    fun setColorLight(argb: Int) {
        // Writes light values for the given ARGB into the colour vector, replacing whatever color
        // or multColor put there.
        ColorVectors.applyLight(requestColorTransform(), argb)
        updateColorTransform()
    }

    open fun frameUpdate(time: Long) {
        threadController.checkThread()
        // Only objects that turned isFrameUpdateEnabled on reach doFrameUpdate; the thread check
        // still runs for every call.
        if (isFrameUpdateEnabled) {
            doFrameUpdate()
        }
    }

    protected open fun doFrameUpdate() {

    }

    /**
     * relaxed is not read in this class; children are not marked here, which is left to overrides.
     */
    open fun invalidateWorldTransform(relaxed: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }

    open fun invalidateColorTransform() {
        isColorTransformInvalid = true
    }

    open fun invalidateWorldVisible() {
        isWorldVisibleInvalid = true
    }

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true
    }

    open fun updateWorldEnabled() {
        val parent = this.parent
        isWorldEnabled = if (parent != null) {
            // Reads the parent's stored value, so it is only current if the parent was updated
            // before this call.
            isEnabled && parent.isWorldEnabled
        } else {
            isEnabled
        }
    }

    val worldAlpha: Float
        get() {
            // Lazy product down the chain. Example: alpha 0.5 under a parent whose worldAlpha is
            // 0.4 gives 0.2.
            if (isWorldAlphaInvalid) {
                updateWorldAlpha()
            }
            return _worldAlpha
        }

    /**
     * Creates the vector once and returns the same instance afterwards, so callers write into
     * shared state.
     */
    fun requestColorTransform(): FloatArray {
        if (_colorTransform == null) {
            _colorTransform = ColorVectors.createVector()
        }
        return checkNotNull(_colorTransform)
    }

    fun requireName(): String {
        return checkNotNull(name)
    }

    fun requireParent(): DisplayObjectContainer {
        return checkNotNull(parent)
    }

    fun requireStage(): Stage {
        // Throws IllegalStateException when not attached, unlike stage, which just returns null.
        return stage ?: error("stage missing")
    }

    protected open fun doSetInteractive(value: Boolean) {

    }

    protected open fun doAfterHitRectChange() {

    }

    protected fun updateWorldAlpha() {
        if (!isWorldAlphaInvalid) return
        val parent = parent
        _worldAlpha = if (parent != null) {
            // parent.worldAlpha recomputes the parent first if its own flag is set.
            alpha * parent.worldAlpha
        } else alpha
        isWorldAlphaInvalid = false
    }

    protected open fun doStageRemoved() {

    }

    protected open fun doStageAdded() {

    }

    fun removeFromParent() {
        val parent = parent
        parent?.removeChild(this)
    }

    /**
     * Exposed to Java under this name, because a plain setVisible would clash with the isVisible
     * property setter.
     */
    @JvmName("assignVisible")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    fun getColorTransform(): FloatArray? {
        return _colorTransform
    }

    fun setColorTransform(value: FloatArray?) {
        // null drops the vector; otherwise the caller's array is never stored, and
        // ColorVectors.copy writes into this object's own vector.
        if (value == null) {
            _colorTransform = null
        } else {
            if (_colorTransform == null) {
                _colorTransform = ColorVectors.createVector()
            }
            ColorVectors.copy(value, _colorTransform!!)
        }
        updateColorTransform()
    }

    val worldTransform: FloatArray
        get() {
            // Rebuilt only while isWorldTransformInvalid is set; the returned array is the cached
            // instance, so callers must not keep it expecting a snapshot.
            if (isWorldTransformInvalid) updateWorldTransform()
            return _worldTransform
        }

    companion object {
        /** [coordinateSpace] value: placed in the parent's world transform */
        const val COORDINATE_SPACE_LOCAL = 0

        /** [coordinateSpace] value: placed in the grandparent's world transform */
        const val COORDINATE_SPACE_PARENT = 1

        /**
         * Threshold below which the transform and alpha setters treat a change as no change.
         */
        const val EPS = 1e-08f
    }
}
