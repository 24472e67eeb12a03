/*
 * Keeps an ordered list of child display objects and pushes every change of parent state down to
 * them. Attaching a child detaches it from its old parent, marks its world alpha, clip rect,
 * transform and visibility stale, recomputes its enabled state and color transform, and hands it
 * the stage; removal clears that stage link. Invalidation walks the subtree but stops at nodes
 * already marked invalid, while color transforms are composed from parent to child on demand.
 * Frame updates, hit tests and name lookups also recurse through children, and several mutators
 * call threadController.checkThread() first.
 */
package rs.lib.mp.pixi

import app.color.ColorVectors.createVector
import app.color.ColorVectors.multiply
import hash.Hash32
import app.util.AdsState

/** Display object that holds child display objects. */
open class DisplayObjectContainer : DisplayObject() {
    /**
     * Order is kept: addChild appends, addChildAt inserts at a position, removeChild removes by
     * position.
     */
    val children = ArrayList<DisplayObject>()

    /**
     * Scratch copy reused by frameUpdate, so children may be added or removed while frames are
     * delivered without breaking the iteration.
     */
    val childrenTemp = ArrayList<DisplayObject>()

    private var isReported = false

    /** Quad that shows the hit rect. */
    var hitRectQuad: ColorRectangle? = null

    /**
     * Composite handed out by getCompositeColorTransform; it can be the local array or the
     * parent's array itself rather than one owned here.
     */
    private var lastColorTransform: FloatArray? = null

    /**
     * Changing the flag rebuilds or removes the debug quad; setting the same value again does
     * nothing.
     */
    var showHitRect = false
            set(value) {
                if (field == value) return
                field = value
                updateHitRectQuad()
            }

    init {
        // The container itself is marked not renderable.
        isRenderable = false
    }

    /**
     * A red quad exists exactly when hitRect is set and either showHitRect or AdsState.loaded is
     * true; it is added as an ordinary child, so it counts in children and is found by the name
     * hitRect.
     */
    private fun updateHitRectQuad() {
        val create = hitRect != null && (this.showHitRect || AdsState.loaded)
        val quad = hitRectQuad
        // Create or remove only when the wanted state differs from the current one; otherwise an
        // existing quad is just resized below.
        if (create != (quad != null)) {
            if (create) {
                val q = ColorRectangle()
                q.color = 0xFF0000
                addChild(q)
                hitRectQuad = q
            } else {
                removeChild(checkNotNull(quad))
                hitRectQuad = null
            }
        }
        if (!create) return
        val q = checkNotNull(hitRectQuad)
        val r = checkNotNull(hitRect)
        // Geometry is copied on every call, so a changed hitRect moves the existing quad.
        q.name = "hitRect"
        q.x = r.x
        q.y = r.y
        q.width = r.width
        q.height = r.height
    }

    /**
     * A shallow search looks at direct children only; a deep one also descends into nested
     * containers.
     */
    fun hasChild(name: String, deep: Boolean = false): Boolean {
        return (if (deep) getChildByNameOrNullRecursive(name) else getChildByNameOrNull(name)) != null
    }

    /**
     * Appends the child at the end. A child held by any container, this one included, is first
     * removed there, which runs that removeChild (stage detach, afterRemoved) before it is
     * attached here.
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }
        val parent = child.parent
        parent?.removeChild(child)
        child.parent = this

        // The child's cached world values depend on its new parent, so each is marked stale; the
        // transform call passes true so a container child propagates it even if already marked.
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()

        // The stage is set before afterAdded, so the child's hook sees its final stage.
        child.setStageRoot(this.stage)
        children.add(child)
        child.afterAdded()
    }

    /**
     * Index -1 means append; any other value must lie in 0..children.size, or
     * IndexOutOfBoundsException is thrown.
     */
    open fun addChildAt(child: DisplayObject, index: Int) {
        threadController.checkThread()
        if (index < -1 || index > children.size) throw IndexOutOfBoundsException()
        val parent = child.parent
        // Reordering within this container: after removal the list is one shorter, so an index
        // equal to the old size now equals size+1 and means append. Example: three children,
        // moving the first to index 3 leaves size 2, 3 is size+1, so it goes last. No invalidation
        // is done because the parent is unchanged.
        if (parent === this) {
            children.remove(child)
            when (index) {
                -1, children.size, children.size + 1 -> children.add(child)
                else -> children.add(index, child)
            }
            return
        }
        // From another parent or none: detach first, insert, then refresh inherited state as in
        // addChild, taking the stage from getStageRoot().
        parent?.removeChild(child)
        when (index) {
            -1, children.size -> children.add(child)
            else -> children.add(index, child)
        }
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.setStageRoot(getStageRoot())
        child.afterAdded()
    }

    /**
     * Children are disposed from the last one backwards after the hook; the loop ends only once
     * each dispose has taken that child out of children.
     */
    override fun beforeDispose() {
        doBeforeChildrenDispose()
        while (!children.isEmpty()) {
            children.last().dispose()
        }
        super.beforeDispose()
    }

    /**
     * Disposes the head up to the starting count times, stopping early if the list empties; each
     * pass reaches a new child only if dispose removed the previous one.
     */
    fun disposeChildren() {
        threadController.checkThread()
        val n = children.size
        for (i in 0 until n) {
            if (children.size == 0) break
            val child = children[0]
            child.dispose()
        }
    }

    /**
     * A hit rect change may create, move or remove the debug quad.
     */
    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()

        updateHitRectQuad()
    }

    /**
     * Children get the drag notification before this container's own handling.
     */
    override fun dragged() {
        val n = children.size
        for (i in 0 until n) {
            children[i].dragged()
        }
        super.dragged()
    }

    override fun frameUpdate(timeMs: Long) {
        super.frameUpdate(timeMs)
        threadController.checkThread()
        childrenTemp.clear()
        childrenTemp.addAll(children)
        for (dob in childrenTemp) {
            dob.frameUpdate(timeMs)
        }
    }

    fun getChildAt(index: Int): DisplayObject = children[index]

    fun getChildByName(name: String): DisplayObject {
        return getChildByNameOrNull(name) ?: error("$name missing")
    }

    /**
     * Compares the Hash32 hash of the name with each child's nameHash and returns the first match
     * in child order.
     */
    fun getChildByNameOrNull(name: String): DisplayObject? {
        val h = Hash32.hash(name)
        for (c in children) {
            if (c.nameHash == h) return c
        }
        return null
    }

    /**
     * Depth first: a child is checked, then its subtree, before the next sibling, so a match in an
     * earlier branch wins over a shallower one later.
     */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        val h = Hash32.hash(name)
        for (c in children) {
            if (c.nameHash == h) return c
            if (c is DisplayObjectContainer) {
                val off = c.getChildByNameOrNullRecursive(name)
                if (off != null) return off
            }
        }
        return null
    }

    /**
     * Unlike the lookups above, this compares the name string itself; -1 when no child matches.
     */
    fun getChildIndexByName(name: String): Int {
        val n = children.size
        for (i in 0 until n){
            val child = children[i]
            if (child.name == name) return i
        }
        return -1
    }

    /**
     * Recomputed lazily when marked invalid, so the result reflects the current parent chain.
     */
    override fun getCompositeColorTransform(): FloatArray? {
        if (isColorTransformInvalid) updateColorTransform()
        return lastColorTransform
    }

    override fun getStageRoot(): Stage? {
        return super.getStageRoot()
    }

    /**
     * Pushes the stage down the subtree. If setting it disposes a child, that child is taken as
     * gone from children, so index and count step back by one to visit the child that shifted into
     * its slot.
     */
    override fun setStageRoot(value: Stage?) {
        super.setStageRoot(value)

        var i = 0
        var n = children.size
        while (i < n) {
            val child = children[i]
            child.setStageRoot(value)
            val isDestroyed = child.isDisposed
            if (isDestroyed) {
                i--
                n--
            }
            i++
        }
        // The hook runs only when attaching to a stage, after every child has received it.
        if (value != null) {
            doAfterChildrenAdded()
        }
    }

    /**
     * If this container takes hit tests itself, its own test decides; otherwise it is hit when any
     * visible child is hit, checked in child order.
     */
    override fun globalHitTest(x: Float, y: Float): Boolean {
        if (wantHitTest()) {
            return super.globalHitTest(x, y)
        }
        val n = children.size
        for (i in 0 until n) {
            val c = getChildAt(i)
            if (!c.isVisible) continue
            if (c.globalHitTest(x, y)) return true
        }
        return false
    }

    /**
     * No early return here: the whole subtree is marked every time.
     */
    override fun invalidateColorTransform() {
        children.forEach { it.invalidateColorTransform() }
        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // Already invalid means the subtree was marked too, so recursion stops; clip rect and
        // visibility follow the same pattern.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        children.forEach { it.invalidateWorldAlpha() }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        children.forEach { it.invalidateWorldClipRect() }
    }

    override fun invalidateWorldTransform(isRotated: Boolean) {
        // A rotated change always propagates; an unrotated one stops at an already invalid node.
        if (!isRotated && isWorldTransformInvalid) return
        super.invalidateWorldTransform(isRotated)
        children.forEach { it.invalidateWorldTransform(isRotated) }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) return
        super.invalidateWorldVisible()
        children.forEach { it.invalidateWorldVisible() }
    }

    /**
     * Names must match the whole pattern; children without a name are skipped.
     */
    fun queryChildren(regex: Regex): List<DisplayObject> {
        val result = ArrayList<DisplayObject>()
        children.forEach {
            val name = it.name
            if (name != null && regex.matches(name)) result.add(it)
        }
        return result
    }

    /**
     * Throws if child is not in this container. The stage is cleared while the child is still in
     * the list, and afterRemoved runs last.
     */
    open fun removeChild(child: DisplayObject) {
        threadController.checkThread()
        val index = children.indexOf(child)
        if (index == -1) {
            error("child not found, child=$child, name=${child.name} this=$this")
        }
        child.parent = null
        if (child.getStageRoot() != null) {
            child.setStageRoot(null)
        }
        children.removeAt(index)
        child.afterRemoved()
    }

    /**
     * Returns quietly for a parentless child; otherwise removeChild still throws if it is not
     * among these children.
     */
    fun removeChildSafe(child: DisplayObject) {
        if (child.parent == null) return
        removeChild(child)
    }

    /**
     * Always removes the head; the count is taken first because each removal shrinks the list.
     */
    fun removeChildren() {
        threadController.checkThread()
        val n = children.size
        for (i in 0 until n){
            removeChild(children[0])
        }
    }

    /**
     * Keeps the cached composite in step with the stored one.
     */
    override fun setCompositeColorTransform(value: FloatArray?) {
        super.setCompositeColorTransform(value)
        lastColorTransform = value
    }

    /**
     * With no parent transform the local one, possibly null, is used; with no local one the
     * parent's array is shared; with both they are multiplied into this object's own composite
     * buffer, created once and reused. Children are then asked to apply theirs.
     */
    override fun updateColorTransform() {
        val parentTransform = parent?.getCompositeColorTransform()
        val localTransform = getColorTransform()
        if (parentTransform == null) {
            lastColorTransform = localTransform
        } else {
            if (localTransform == null) {
                lastColorTransform = parentTransform
            } else {
                if (super.getCompositeColorTransform() == null) {
                    setCompositeColorTransform(createVector())
                }
                multiply(localTransform, parentTransform, super.getCompositeColorTransform()!!)
                lastColorTransform = super.getCompositeColorTransform()
            }
        }
        isColorTransformInvalid = false
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.applyColorTransform()
        }
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        children.forEach { it.updateWorldEnabled() }
    }

    /**
     * Direct children only, by list membership.
     */
    fun hasChild(child: DisplayObject) = children.contains(child)

    /**
     * Hooks: the first runs after this subtree reaches a stage, the second before children are
     * disposed.
     */
    protected open fun doAfterChildrenAdded() {}
    protected open fun doBeforeChildrenDispose() {}
}
