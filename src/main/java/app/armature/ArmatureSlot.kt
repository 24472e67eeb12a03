/*
 * Places one display object of an armature and keeps its visibility and matrix in line with the
 * owning bone. attachDisplay accepts a DisplayObject or a nested Armature and copies the slot data
 * transform, minus the pivot when useOffset is on. It then adds the display to the parent
 * armature's display and refreshes visibility and the matrix at ratio 0. applySlotData must run
 * before attachDisplay because displayData is lateinit. Child lookups go through the
 * FbDisplayHolder stored as data on a container, and new children are built from spriteTree and
 * inserted into that container. dispose walks the display tree and releases every holder.
 */
package app.armature

import fb.FbChildData
import app.fb.FbDisplayHolder
import app.scene.SlotData
import app.scene.SlotDisplayData
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import rs.core.MpLogger
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.SpriteTree

class ArmatureSlot : ArmatureNode() {
    private lateinit var displayData: SlotDisplayData
    /**
     * Must be assigned before any find or create call, or the lateinit access throws.
     */
    lateinit var spriteTree: SpriteTree
    private var display: DisplayObject? = null
    /**
     * Read only in attachDisplay, so it must be set before that call to take effect.
     */
    private var useOffset = false
    private lateinit var rawDisplay: Any
    private var parent: Armature? = null
    /**
     * Multiplies only the two translations in updateTransform, never the scale factors.
     */
    private var scale = 1.0f
    private var visible = true

    init {
        isEnabled = true
        setSelected(true)
        visible = true
    }

    /**
     * Visits each node before its children and releases only FbDisplayHolder data; the display
     * objects themselves are left to dispose.
     */
    private fun disposeRecursive(display: DisplayObject) {
        val data = display.data
        if (data is FbDisplayHolder) {
            data.dispose()
        }
        if (display is DisplayObjectContainer) {
            val n = display.children.size
            for (i in 0 until n) {
                disposeRecursive(display.getChildAt(i) as DisplayObject)
            }
        }
    }

    fun getRawDisplay(): Any {
        return rawDisplay
    }

    /**
     * The display must be a container carrying an FbDisplayHolder, or the casts throw.
     */
    fun findChildData(name: String): FbChildData? {
        return findChildDataIn(display as DisplayObjectContainer, name)
    }

    fun findChildDataIn(container: DisplayObjectContainer, name: String): FbChildData? {
        return (container.data as FbDisplayHolder).findNode(name)
    }

    fun applySlotData(slotData: SlotData) {
        name = slotData.name
        displayData = slotData.displayData
    }

    /**
     * Does nothing when there is no display or it is not attached to anything.
     */
    fun removeFromParent() {
        val d = display ?: return
        val parent = d.parent ?: return
        parent.removeChild(d)
    }

    fun attachDisplay(display: Any) {
        rawDisplay = display
        val transform = checkNotNull(displayData.transform)
        val d = getTransform()
        d.copyFrom(transform)
        if (useOffset) {
            val offset = checkNotNull(displayData.pivot)
            // Example: a transform x of 10 and a pivot of [4, 2] leave x at 6 and lower y by 2.
            d.x -= offset.components[0]
            d.y -= offset.components[1]
        }
        // Any other raw type leaves the previous display in place.
        when (val raw = rawDisplay) {
            is DisplayObject -> {
                this.display = raw
                raw.name = name
            }

            is Armature -> {
                this.display = raw.display
            }
        }
        // With no parent yet nothing is attached; setParent attaches the display later.
        addTo(getParent()?.display)

        updateVisibility(isVisible())
        updateTransform(0f)
    }

    fun setUseOffset(value: Boolean) {
        useOffset = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    /**
     * With no bone the display keeps its current visibility.
     */
    fun updateVisibility(isArmatureVisible: Boolean) {
        if (display == null) return
        val bone = getBone()
        if (bone != null) display!!.isVisible = bone.isVisible && isVisible() && isArmatureVisible
    }

    // Rebuilds the custom transform, interpolating the bone animation from origin towards origin + delta by ratio
    fun updateTransform(ratio: Float) {
        if (display == null) return
        val d = display!!
        val bone = getBone()
        val boneT = bone?.getTransform()
        val data = bone?.getArmatureData()
        val m = d.customTransform
        // Without a custom matrix, or without armature data on the bone, the display is left as it
        // is, and customTransformUpdated is not called.
        if (m != null) {
            val f = Matrix2.Matrix2DFactory
            f.setIdentity(m)
            if (data != null) {
                val origin = data.origin
                val delta = data.delta
                val d0 = checkNotNull(getTransform())
                val k = scale
                // Steps run in this order: identity, translation by the slot's own transform,
                // rotation or skew, scale, then the interpolated offset.
                f.translate(m, d0.x * k, d0.y * k)
                // Example: origin rotation 0.2, delta 0.4 and ratio 0.5 give 0.4 radians. The skew
                // branch is taken when the interpolated skew is non-zero, and skew is applied only
                // if the rotation is also non-zero.
                if (origin.skew + delta.skew * ratio != 0f) {
                    val ra = origin.rotation + delta.rotation * ratio
                    val sk = origin.skew + delta.skew * ratio
                    if (ra != 0f && sk != 0f) {
                        f.skew(m, ra, sk)
                    }
                } else {
                    val ra = origin.rotation + delta.rotation * ratio
                    if (ra != 0f) {
                        f.rotate(
                            m,
                            sin(ra.toDouble()).toFloat(),
                            cos(ra.toDouble()).toFloat()
                        )
                    }
                }
                // With interpolateOffset off, the bone transform's scale is used as is; a non-null
                // data here implies a bone, so boneT is set.
                if (!data.interpolateOffset) {
                    if (boneT != null) f.scale(m, boneT.scaleX, boneT.scaleY)
                } else {
                    f.scale(
                        m,
                        origin.scaleX + delta.scaleX * ratio,
                        origin.scaleY + delta.scaleY * ratio
                    )
                }
                // Example: origin.x 10, delta.x 20, ratio 0.25 and scale 2 give (10 + 5) * 2 = 30.
                f.translate(m, (origin.x + delta.x * ratio) * k, (origin.y + delta.y * ratio) * k)
                d.customTransformUpdated()
            }
        }
    }

    override fun dispose() {
        super.dispose()
        val d = display ?: return
        disposeRecursive(d)
        // The check skips a display that is already disposed.
        if (!d.isDisposed) d.dispose()
    }

    override fun isVisible(): Boolean {
        return visible
    }

    /**
     * A new parent registers the slot and receives its display; null unregisters it and detaches
     * the display from its container.
     */
    override fun setParent(armature: Armature?) {
        if (parent == armature) return
        parent?.removeSlot(this)
        parent = armature
        if (parent != null) {
            parent!!.registerSlot(this)
            addTo(parent!!.display)
        } else {
            removeFromParent()
        }
    }

    override fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        updateVisibility(isVisible())
    }

    override fun getParent(): Armature? {
        return parent
    }

    /**
     * A negative index appends; a larger one is clamped, so index 9 with 3 children inserts at 3.
     */
    fun addTo(parent: DisplayObjectContainer?, index: Int = -1) {
        if (display == null || parent == null) return
        if (index < 0) parent.addChild(display!!) else parent.addChildAt(
            display!!,
            min(index, parent.children.size)
        )
    }

    /**
     * Each call builds and inserts a fresh display from the child data rather than returning an
     * existing one, and yields null when no data matches.
     */
    fun findDisplay(name: String): DisplayObject? {
        val fbChild = findChildData(name) ?: return null
        return createDisplayChild(display as DisplayObjectContainer, fbChild)
    }

    fun getHostDisplay(): Armature? {
        return if (rawDisplay is Armature) rawDisplay as Armature else null
    }

    fun addChildDisplay(newChildDob: DisplayObject): DisplayObject {
        return addNewChild(display as DisplayObjectContainer, newChildDob)
    }

    fun createDisplayChild(
        container: DisplayObjectContainer,
        fbNewChildDob: FbChildData
    ): DisplayObject {
        val newChildDob = spriteTree.buildTree(fbNewChildDob)
        return addNewChild(container, newChildDob)
    }

    fun createDisplayByName(
        parent: DisplayObjectContainer?,
        name: String
    ): DisplayObject? {
        // Falls back to the raw display cast as a container, which fails when the raw value is an
        // Armature.
        val parentDisplay: DisplayObjectContainer =
            parent ?: getRawDisplay() as DisplayObjectContainer
        val fbChildData = findChildDataIn(parentDisplay, name) ?: return null
        return createDisplayChild(parentDisplay, fbChildData)
    }

    /**
     * Builds one object rather than a whole tree and attaches a new holder for its child data, so
     * lookups can later be made inside it.
     */
    fun createDisplayOf(name: String): DisplayObject? {
        val fbChildData = findChildData(name) ?: return null
        val result: DisplayObject = addChildDisplay(spriteTree.createSingleDisplayObject(fbChildData))
        result.data = FbDisplayHolder(fbChildData)
        return result
    }

    /**
     * The color is set on the newly built display; nothing is built when the name has no data.
     */
    fun createColoredDisplay(name: String, clr: Int): DisplayObject? {
        val result = findDisplay(name)
        if (result != null) result.color = clr
        return result
    }

    fun createColoredChild(
        parent: DisplayObjectContainer?,
        name: String,
        clr: Int
    ): DisplayObject? {
        val result = createDisplayByName(parent, name) ?: return null
        result.color = clr
        return result
    }

    fun setLightColor(name: String, clr: Int) {
        val dob = findDisplay(name) ?: return
        dob.setColorLight(clr)
    }

    fun setLightColorOfChild(parent: DisplayObjectContainer?, name: String, clr: Int) {
        val result = createDisplayByName(parent, name) ?: return
        result.setColorLight(clr)
    }

    /**
     * Returns the same object it was given, so callers can use the inserted display directly.
     */
    fun addNewChild(container: DisplayObjectContainer, newChildDob: DisplayObject): DisplayObject {
        SpriteTree.insertChild(container, newChildDob)
        return newChildDob
    }
}
