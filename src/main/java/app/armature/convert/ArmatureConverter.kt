/*
 * Converts a wrapped native armature tree into scene data: convertArmature walks each armature
 * item, and buildArmatureData fills an ArmatureData with bones, slots, one skin and animations.
 * Slot displays are also registered in the shared ArmatureDisplayData, so every item in one call
 * feeds the same display list. Frame durations arrive in frame units and are turned into
 * milliseconds with the armature's frame rate, then stored as each node's height.
 * computeFrameOffsets turns those heights into start times (width) and stretches the last frame to
 * the group depth. convertAnimation then takes the shortest last-frame span as the duration and
 * passes the result to AngleHelper.applyRotations.
 */
package app.armature.convert

import angle.AngleHelper
import app.geometry.Vec2
import rs.core.severe
import scene.AnimationData
import app.scene.ArmatureData
import app.scene.ArmatureDisplayData
import app.scene.BoneTransform
import app.scene.Group
import app.scene.Node
import app.scene.PanelNode
import scene.SkinData
import app.scene.SliderGroup
import app.scene.SlotData
import app.scene.SlotDisplayData
import app.scene.TextGroup
import app.scene.ValueNode
import app.scene.ViewItem
import alroRel.nativewrap.AnimationBase
import alroRel.nativewrap.ArmatureBase
import alroRel.nativewrap.ArmatureItemBase
import alroRel.nativewrap.BoneBase
import alroRel.nativewrap.DisplayBase
import alroRel.nativewrap.FrameBase
import alroRel.nativewrap.SkinBase
import alroRel.nativewrap.SlotBase
import alroRel.nativewrap.TimelineBase
import alroRel.nativewrap.TransformBase
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds no state: each call builds new scene objects, and only the ArmatureDisplayData passed down
 * is shared between calls.
 */
object ArmatureConverter {
    /**
     * Bones and slot stubs are added before any animation is converted, so armatureData already
     * holds them when convertAnimation passes it to AngleHelper.applyRotations. A null item, skin,
     * slot or animation fails checkNotNull with IllegalStateException.
     */
    private fun buildArmatureData(item: ArmatureItemBase?, data: ArmatureDisplayData, frameRate: Int, includeBounds: Boolean): ArmatureData {
        checkNotNull(item)
        val armatureData = ArmatureData()
        armatureData.name = item.getName()
        val boneCount = item.getBoneCount()
        for (i in 0..<boneCount) {
            armatureData.addBone(convertBone(item.bone(i), includeBounds))
        }
        val skin = checkNotNull(item.getSkin())
        val slotCount = skin.getSlotCount()
        for (i in 0..<slotCount) {
            val slot = checkNotNull(skin.slot(i))
            // The armature's own slot list gets only name and parent; displays go into the skin
            // built next from the same SkinBase, so each slot is read twice.
            armatureData.addSlot(convertSlotStub(slot))
        }
        armatureData.skin = convertSkin(skin, data)
        val animationCount = item.getAnimationCount()
        for (i in 0..<animationCount) {
            val animation = checkNotNull(item.animation(i))
            armatureData.addAnimation(convertAnimation(animation, armatureData, frameRate, includeBounds))
        }
        return armatureData
    }

    /**
     * Maps bone fields onto ViewItem slots as they stand: parent name to hint, length to scale,
     * inherit-rotation to visible, inherit-scale to selected, and the rest transform to padding.
     */
    private fun convertBone(bone: BoneBase?, includeBounds: Boolean): ViewItem {
        checkNotNull(bone)
        val item = ViewItem()
        item.label = bone.getName()
        item.setHint(bone.getParent())
        item.setScale(bone.getLength().toFloat())
        item.visible = bone.getInheritRotation()
        item.selected = bone.getInheritScale()
        applyTransform(bone.getTransform(), item.padding)
        if (includeBounds) {
            // With includeBounds, the bone's transform is also added to its bounds after padding
            // is filled.
            item.bounds.add(item.padding)
        }
        return item
    }

    /**
     * The pivot always starts as a new Vec2 and receives the display's position strings through
     * applyTransform.
     */
    private fun convertSlotData(display: DisplayBase, data: ArmatureDisplayData): SlotDisplayData {
        val displayData = SlotDisplayData()
        displayData.name = checkNotNull(display.getName())
        displayData.type = checkNotNull(display.getType())
        displayData.pivot = Vec2()
        val transform = display.getTransform()
        // Displays of type "armature" skip the transform, leaving transform and pivot at their
        // defaults.
        if ("armature" != displayData.type) {
            applyTransform(transform, displayData.transform, displayData.pivot)
        }
        // Each converted display is registered in the shared ArmatureDisplayData as well as
        // returned to its slot.
        data.addDisplayData(displayData)
        return displayData
    }

    private fun applyFrameTiming(frame: FrameBase, node: Node, frameRate: Int) {
        val duration = checkNotNull(frame.getDuration())
        // Frames to milliseconds, truncated: a duration of 5 at 24 fps gives 5000 / 24 = 208.33,
        // stored as 208.
        node.height = (duration.toFloat() * 1000.0f / frameRate).toInt()
        node.setTag(frame.getAction())
        node.setCaption(frame.getEvent())
    }

    private fun convertSkin(source: SkinBase, data: ArmatureDisplayData): SkinData {
        val skin = SkinData()
        skin.name = checkNotNull(source.getName())
        val slotCount = source.getSlotCount()
        for (index in 0..<slotCount) {
            val slot = checkNotNull(source.slot(index))
            skin.addSlot(convertSlot(slot, data))
        }
        return skin
    }

    private fun convertSlot(source: SlotBase, data: ArmatureDisplayData): SlotData {
        val slot = SlotData()
        slot.name = source.getName()
        slot.parent = source.getParent()
        val display = source.getDisplay()
        // Slots without a display keep no display data and register nothing.
        if (display != null) {
            slot.setDisplay(convertSlotData(display, data))
        }
        return slot
    }

    private fun convertSlotStub(source: SlotBase): SlotData {
        val slot = SlotData()
        slot.name = source.getName()
        slot.parent = source.getParent()
        return slot
    }

    private fun convertFrame(frame: FrameBase, frameRate: Int): ValueNode {
        val node = ValueNode()
        applyFrameTiming(frame, node, frameRate)
        // A hidden frame becomes a disabled node; the display index is kept as the node's value.
        node.setEnabled(!frame.getHide())
        node.setValue(frame.getDisplayIndex())
        return node
    }

    private fun convertTimeline(timeline: TimelineBase, depth: Int, frameRate: Int): TextGroup {
        val group = TextGroup()
        group.setText(timeline.getName())
        group.scaleText = timeline.getScale()
        group.setScale(timeline.getOffset())
        // The depth is the animation's length in milliseconds; computeFrameOffsets uses it to
        // stretch the last frame.
        group.depth = depth
        val frameCount = timeline.getFrameCount()
        for (i in 0..<frameCount) {
            val frame = checkNotNull(timeline.frame(i))
            group.addFrame(convertFrame(frame, frameRate))
        }
        // Runs only after every frame is added, since start times depend on all earlier heights.
        computeFrameOffsets(group)
        return group
    }

    /**
     * Example: heights 250, 250, 500 with depth 1200 give widths 0, 250, 500, and the last height
     * becomes 1200 - 500 = 700.
     */
    private fun computeFrameOffsets(group: Group) {
        var node: Node? = null
        val list = group.children
        var offset = 0
        val size = list.size
        for (i in 0..<size) {
            node = list[i]
            node.width = offset
            offset += node.height
        }
        // The last frame runs until the end of the group.
        if (node != null) {
            // Overwrites the last frame's height with the group depth minus its start (width),
            // so its own duration is discarded. Nothing happens when the group has no frames.
            node.height = group.depth - node.width
        }
    }

    /**
     * A null transform changes nothing; a null target or point skips only that part, so callers
     * choose which outputs to fill.
     */
    private fun applyTransform(transform: TransformBase?, target: BoneTransform?, point: Vec2? = null) {
        if (transform != null) {
            if (target != null) {
                target.x = transform.getX()
                target.y = transform.getY()
                // Degrees to radians.
                target.skewX = transform.getSkewX() * 0.017453292f
                target.skewY = transform.getSkewY() * 0.017453292f
                target.scaleX = transform.getScaleX()
                target.scaleY = transform.getScaleY()
            }
            if (point != null) {
                val positionX = transform.getPositionX()
                val positionY = transform.getPositionY()
                if ("" == positionX) {
                    // The empty value is reported through severe, and conversion still goes on
                    // with NaN below.
                    severe("empty string")
                }
                // Null or empty positions become NaN; a non-numeric string makes toFloat throw
                // NumberFormatException.
                val x = if (positionX != null && positionX != "") positionX.toFloat() else Float.NaN
                point.components[0] = x
                val y = if (positionY != null && positionY != "") positionY.toFloat() else Float.NaN
                point.components[1] = y
            }
        }
    }

    private fun convertTransformFrame(frame: FrameBase, frameRate: Int, includeBounds: Boolean): PanelNode {
        val node = PanelNode()
        applyFrameTiming(frame, node, frameRate)
        node.setActive(!frame.getHide())
        // The frame transform fills endBounds, and its position strings fill startPoint.
        applyTransform(frame.getTransform(), node.endBounds, node.startPoint)
        if (includeBounds) {
            node.startBounds.add(node.endBounds)
        }
        val endPoint = node.endPoint
        val offsetX = frame.getScaleXOffset()
        // The end point holds the frame's scale offsets, not values from the transform.
        endPoint.components[0] = offsetX
        val endPointAgain = node.endPoint
        val offsetY = frame.getScaleYOffset()
        endPointAgain.components[1] = offsetY
        return node
    }

    private fun convertTransformTimeline(timeline: TimelineBase, depth: Int, frameRate: Int, includeBounds: Boolean): SliderGroup {
        val group = SliderGroup()
        group.name = timeline.getName()
        // One timeline scale is written to both axes of the range.
        group.range.scaleX = timeline.getScale(); group.range.scaleY = group.range.scaleX
        group.setRatio(timeline.getOffset())
        val offset = group.offset
        val pivotX = timeline.getPivotX()
        // The timeline pivot is stored as the group's offset.
        offset.components[0] = pivotX
        val offsetAgain = group.offset
        val pivotY = timeline.getPivotY()
        offsetAgain.components[1] = pivotY
        group.depth = depth
        val frameCount = timeline.getFrameCount()
        for (i in 0..<frameCount) {
            val frame = checkNotNull(timeline.frame(i))
            group.addFrame(convertTransformFrame(frame, frameRate, includeBounds))
        }
        computeFrameOffsets(group)
        return group
    }

    fun convertAnimation(animation: AnimationBase, armatureData: ArmatureData, frameRate: Int, includeBounds: Boolean): AnimationData {
        val result = AnimationData()
        result.name = checkNotNull(animation.getName())
        result.frameRate = frameRate
        // Rounded rather than truncated: 10 frames at 24 fps give 416.67, stored as 417.
        result.depth = (animation.getDuration() * 1000.0f / frameRate).roundToInt()
        result.loop = animation.getLoop()
        result.setZoom(animation.getScale().toFloat())
        result.enabled = true
        val frameCount = animation.getFrameCount()
        for (i in 0..<frameCount) {
            val frame = checkNotNull(animation.frame(i))
            result.addFrame(convertTransformFrame(frame, frameRate, includeBounds))
        }
        // Animation-level frames are laid out before any timeline is converted.
        computeFrameOffsets(result)
        var duration = result.depth
        val timelineCount = animation.getTimelineCount()
        for (i in 0..<timelineCount) {
            val timeline = checkNotNull(animation.timeline(i))
            // Every timeline gets the animation depth, so its last frame ends exactly at the
            // animation's end.
            val transformTimeline = convertTransformTimeline(timeline, result.depth, frameRate, includeBounds)
            val transformFrames = transformTimeline.children
            // The last element is read only when the transform timeline has frames.
            if (transformFrames.size > 0) {
                val lastTransformFrame = transformFrames[transformFrames.size - 1]
                duration = min(duration, lastTransformFrame.height)
            }
            result.addTransformTimeline(transformTimeline)
            // The same timeline source is read again as a text timeline. It is kept only when it
            // has frames, while the transform timeline is always added.
            val textSource = checkNotNull(animation.timeline(i))
            val textTimeline = convertTimeline(textSource, result.depth, frameRate)
            val textFrames = textTimeline.children
            if (textFrames.size > 0) {
                val lastTextFrame = textFrames[textFrames.size - 1]
                duration = min(duration, lastTextFrame.height)
                result.addTimeline(textTimeline)
            }
        }
        val frames = result.children
        if (frames.size != 0) {
            val lastFrame = frames[frames.size - 1]
            duration = min(duration, lastFrame.height)
        }
        // The duration is the smallest of the depth and every last-frame span. With depth 1000 and
        // a last transform frame starting at 600, the span is 400, so the duration is 400.
        result.setDuration(duration)
        AngleHelper.applyRotations(result, armatureData, includeBounds)
        return result
    }

    fun convertArmature(armature: ArmatureBase): ArmatureDisplayData {
        val frameRate = armature.getFrameRate()
        val data = ArmatureDisplayData()
        data.name = armature.getName()
        val itemCount = armature.getItemCount()
        for (i in 0..<itemCount) {
            // Every item shares the armature's frame rate and always converts with bounds
            // included.
            data.addArmature(buildArmatureData(armature.item(i), data, frameRate, true))
        }
        return data
    }
}
