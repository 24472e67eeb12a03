/*
 * Wraps an optional slot for one bone of an armature and passes display lookup, creation and
 * coloring on to that slot, so every such call yields null or does nothing while no slot is set.
 * Visibility combines the bone's own flag with the inherited one, and a change is pushed to the
 * slot right away. setParent keeps the armature's bone registry in step, and setSlot hands the
 * slot this bone and the current parent, so setting the parent first lets the slot join the same
 * armature. create builds a bone from a ViewItem.
 */
package app.armature

import app.animation.ArmatureData
import fb.FbChildData
import app.scene.ViewItem
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ArmatureBone : ArmatureNode() {
    private var slot: ArmatureSlot? = null
    private var armatureData: ArmatureData? = null
    private var parent: Armature? = null
    private var visible = true
    /**
     * The base node is disposed first, then the slot, whose own dispose also releases its display
     * tree.
     */
    override fun dispose() {
        super.dispose()
        slot?.dispose()
    }

    override fun isVisible(): Boolean {
        return visible && super.isVisible()
    }

    /**
     * The early return keeps the same armature from registering this bone twice; otherwise the old
     * parent drops it before the new one registers it, and null just detaches.
     */
    override fun setParent(armature: Armature?) {
        if (parent == armature) return
        parent?.removeBone(this)
        parent = armature
        parent?.registerBone(this)
    }

    /**
     * Only a real change reaches the slot, which shows its display only when this bone, the slot
     * and the passed value are all visible.
     */
    override fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        slot?.updateVisibility(value)
    }

    /**
     * Throws IllegalStateException when there is no slot or the slot has no child data under this
     * name.
     */
    fun requireChild(name: String): DisplayObject {
        return checkNotNull(findDisplay(name))
    }

    /**
     * With no parent given, the slot's raw display is cast to a container and used instead; a null
     * childName throws at the non-null assertion.
     */
    fun createChild(parentObject: DisplayObjectContainer?, childName: String?): DisplayObject? {
        val parentDisplay = parentObject ?: getDisplay() as DisplayObjectContainer?
        return slot?.createDisplayByName(parentDisplay, childName!!)
    }

    fun findDisplay(name: String): DisplayObject? {
        return slot?.findDisplay(name)
    }

    fun createDisplay(name: String?): DisplayObject? {
        return slot?.createDisplayOf(name!!)
    }

    fun createColoredDisplay(name: String?, clr: Int): DisplayObject? {
        return slot?.createColoredDisplay(name!!, clr)
    }

    fun createColoredChild(
        parentObject: DisplayObjectContainer?,
        childName: String?,
        clr: Int
    ): DisplayObject? {
        return slot?.createColoredChild(parentObject, childName!!, clr)
    }

    fun setLightColor(name: String?, clr: Int) {
        slot?.setLightColor(name!!, clr)
    }

    // the bone's children under the names the street figures' looks use (WomanAppearance)
    fun findChild(name: String): DisplayObject? = findDisplay(name)

    /**
     * Non-null form of findChild, failing the same way as requireChild.
     */
    fun getChildByName(name: String): DisplayObject = requireChild(name)

    fun setLightColorIn(parentObject: DisplayObjectContainer?, childName: String?, clr: Int) = setLightColorOfChild(parentObject, childName, clr)

    fun setLightColorOfChild(parentObject: DisplayObjectContainer?, childName: String?, clr: Int) {
        slot?.setLightColorOfChild(parentObject, childName!!, clr)
    }

    override fun getParent(): Armature? {
        return parent
    }

    fun getDisplay(): Any? {
        return slot?.getRawDisplay()
    }

    fun findChildData(name: String): FbChildData? {
        return slot?.findChildData(name)
    }

    fun getSlot(): ArmatureSlot? {
        return slot
    }

    fun getArmatureData(): ArmatureData? {
        return armatureData
    }

    /**
     * Passing null leaves the old slot still linked to this bone and its armature, since neither
     * call runs on null.
     */
    fun setSlot(value: ArmatureSlot?) {
        slot = value
        slot?.setBone(this)
        slot?.setParent(getParent())
    }

    fun setArmatureData(value: ArmatureData?) {
        armatureData = value
    }

    companion object {
        /**
         * Name, enabled flag, selection and transform all come from the ViewItem, whose padding
         * supplies the transform.
         */
        fun create(boneData: ViewItem): ArmatureBone {
            val result = ArmatureBone()
            result.name = boneData.label
            result.isEnabled = boneData.visible
            result.setSelected(boneData.selected)
            result.transform.copyFrom(boneData.padding)
            return result
        }
    }
}
