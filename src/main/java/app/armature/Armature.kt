/*
 * Holds one rigged figure: its display container, its registered bones and slots, its animation
 * state and a queue of events. Each advanceTime call steps the animation, then each slot's host
 * display, then dispatches and clears the queued events. reset tears all of this down. If reset is
 * called during an update, the teardown is deferred to the end of advanceTime.
 */
package app.armature

import app.animation.AnimationState
import app.scene.ArmatureData
import rs.core.event.Event
import rs.core.event.EventBase
import rs.lib.mp.pixi.DisplayObjectContainer

class Armature(val display: DisplayObjectContainer) : EventBase() {
    var name: String? = null
    private var userData: Any? = null
    /**
     * Events queued here are dispatched in insertion order at the end of the next advanceTime and
     * are then cleared.
     */
    var pendingEvents = ArrayList<Event>()
    private val slots = ArrayList<ArmatureSlot>()
    val bones = ArrayList<ArmatureBone>()
    /**
     * Set by reset and never cleared here. While it is set, removeBone and removeSlot do nothing.
     */
    private var frozen = false
    private var updating = false


    val animationState = AnimationState(this)
    var pose: ArmatureData? = null

    fun attachBone(bone: ArmatureBone) {
        bone.setParent(this)
    }

    fun registerBone(bone: ArmatureBone) {
        if (bones.indexOf(bone) != -1) return
        bones.add(bone)
    }

    fun registerSlot(slot: ArmatureSlot) {
        if (slots.indexOf(slot) != -1) return
        slots.add(slot)
    }

    fun advanceTime(ms: Long) {
        updating = true
        animationState.advance(ms)

        var n = slots.size
        // Walks the slots from last to first. Because n-- tests the old value, the body sees
        // indexes size-1 down to 0.
        while (n-- != 0) {
            val slot = slots[n]
            slot.getHostDisplay()?.advanceTime(ms)
        }

        if (pendingEvents.size != 0) {
            var i = 0
            val n = pendingEvents.size
            while (i < n) {
                val e = pendingEvents[i]
                dispatch(e)
                i++
            }
            pendingEvents.clear()
        }

        updating = false

        if (frozen) {
            reset()
        }
    }

    fun reset() {
        frozen = true
        // Called mid-update, reset only sets the flag; advanceTime checks the flag afterwards and
        // calls reset again to finish the teardown.
        if (updating) return
        userData = null
        animationState.clear()

        var i = 0;
        var n = slots.size
        while (i < n) {
            slots[i].reset()
            i++
        }
        i = 0
        n = bones.size
        while (i < n) {
            bones[i].reset()
            i++
        }

        slots.clear()
        bones.clear()
        pendingEvents.clear()
        pose = null
    }

    fun requireBone(name: String): ArmatureBone {
        return checkNotNull(findBone(name))
    }

    fun findBone(name: String): ArmatureBone? {
        var i = 0
        val n = bones.size
        while (i < n) {
            val bone = bones[i]
            if (bone.name == name) {
                return bone
            }
            i++
        }
        return null
    }

    fun removeBone(bone: ArmatureBone) {
        if (frozen) return
        bones.remove(bone)
    }

    fun removeSlot(slot: ArmatureSlot) {
        if (frozen) return
        slots.remove(slot)
    }

}
