/*
 * Builds Armature objects from skeleton display data, looking each armature up by name. For each
 * one it creates bones from the bone data, then slots attached to their parent bones. Each slot
 * gets either a nested armature or a sprite display taken from the sprite tree under assetPath.
 * skeletonData and spriteTree are lateinit and must be set before createArmature is called.
 */
package app.armature

import app.fb.FbDisplayHolder
import app.scene.ArmatureData
import app.scene.ArmatureDisplayData
import rs.core.event.EventBase
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2DFactory
import rs.lib.mp.pixi.SpriteTree

open class ArmatureFactory : EventBase() {
    lateinit var skeletonData: ArmatureDisplayData
    lateinit var spriteTree: SpriteTree
    var assetPath: String? = null
    var useCache = false
    var usePreloadedSprites = false
    private var initialized = false

    /**
     * Order matters here. pose must be set before the two builders, which read it, and bones must
     * exist before slots, which look up their parent bone by name.
     */
    private fun buildArmature(data: ArmatureData): Armature {
        val armature = newArmature()
        armature.name = data.name
        armature.display.name = armature.name

        armature.pose = data
        armature.animationState.setData(data.animationData)

        addSlotsFromData(armature)

        buildBones(armature)

        // A zero-length step runs the animation state, slot displays and queued events once before
        // the armature is returned.
        armature.advanceTime(0)

        return armature
    }

    private fun findAndBuildArmature(name: String): Armature? {
        val data = skeletonData.findArmature(name) ?: return null
        return buildArmature(data)
    }

    private fun addSlotsFromData(armature: Armature) {
        val data = checkNotNull(armature.pose)

        val n = data.boneDatas.size
        for (i in 0 until n) {
            val boneData = data.boneDatas[i]
            val bone = ArmatureBone.create(boneData)
            armature.attachBone(bone)
        }
    }

    private fun buildBones(armature: Armature) {
        val data = checkNotNull(armature.pose)
        data.resetBones()

        val n = data.slotDatas.size
        for (i in 0 until n) {
            val slotData = data.slotDatas[i]
            val bone = armature.findBone(slotData.parent)

            // A slot whose parent name matches no bone is skipped without error.
            if (bone == null) continue

            val slot = newSlot()
            slot.applySlotData(slotData)

            bone.setSlot(slot)

            var displayObject: DisplayObject?

            val name = slotData.displayData.name

            val displayData = slotData.displayData
            // A display of type armature is built recursively from the same skeleton data and
            // attached whole. checkNotNull throws if that armature name is absent.
            if (displayData.type == "armature") {
                val childData = checkNotNull(skeletonData.findArmature(displayData.name))
                val childArmature = buildArmature(childData)
                slot.attachDisplay(childArmature)
                continue
            } else {
                // The full sprite name joins assetPath and the display name, so assetPath man and
                // name head give man/head.
                val nm = assetPath + "/" + name
                // Preloaded mode reuses an existing display object and also needs its fb dob. If
                // either is missing, the slot is left without a display.
                if (usePreloadedSprites) {
                    displayObject = spriteTree.findDisplayObject(nm)
                    if (displayObject == null) {
                        severe("dob is null, fullName=$nm")
                        continue
                    }
                    val fbDob = spriteTree.findDob(nm)
                    if (fbDob == null) {
                        severe("fbDob is null, fullName=$nm")
                        continue
                    }
                    displayObject.data = FbDisplayHolder(fbDob)
                    slot.spriteTree = spriteTree
                } else {
                    displayObject = spriteTree.createDisplayObject(nm)
                    if (displayObject == null) {
                        severe("dob is null, fullName=$nm")
                    }
                }
                if (displayObject == null) {
                    severe("dob not found, fullName=$nm, skipped")
                    continue
                }
            }
            // Every sprite display gets its own new transform matrix and takes the display name.
            displayObject.customTransform = Matrix2DFactory.create()
            displayObject.name = name
            slot.attachDisplay(displayObject)
        }
    }

    private fun newArmature(): Armature {
        val display = DisplayObjectContainer()
        return Armature(display)
    }

    private fun newSlot(): ArmatureSlot {
        val slot = ArmatureSlot()
        slot.setScale(skeletonData.scale)
        slot.setUseOffset(useCache)
        return slot
    }

    fun createArmature(name: String): Armature {
        return checkNotNull(findAndBuildArmature(name))
    }

    /**
     * Skeleton data is reset only when the sprite tree was disposed; disposeArmatures in
     * ArmatureCache passes false.
     */
    fun initialize(spriteTreeDisposed: Boolean) {
        initialized = true
        if (spriteTreeDisposed) {
            skeletonData.reset()
        }
    }
}
