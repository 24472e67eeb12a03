package app.door

import app.geometry.Vec2
import app.window.DisplayContainer
import app.window.RoomPart
import man.script.Man
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The door of a house, a part of the room behind it. It is opened while someone passes through
 * (the door's spawn opens it when it lets a man in and closes it when done). Its clip, the child
 * of the house named [name], shows the frame named [dayTexture] ("door_open-..") while open and
 * [nightTexture] ("door_close-..") while shut; the open door shines with the room's light.
 */
class HouseDoor(room: DisplayContainer, val name: String = "door") : RoomPart(room) {

    var dayTexture = ""
    var nightTexture = ""

    /** Where walkers enter, in screen units of the house. */
    var enterScreenPoint = Vec2()

    /** How far either side of [enterScreenPoint] a walker's entry x may land. */
    var spread = 0f

    val doorAnimation = DoorAnimation()
    val sideDoorAnimation = DoorAnimation()

    private var open = false
    private var clip: DisplayObjectContainer? = null

    private val lightsListener = ChangeListener<Any?> { updateColorTransform() }

    val isOpen: Boolean
        get() = open

    val textureName: String
        get() = if (open) dayTexture else nightTexture

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        update()
    }

    /** Lets [man] in (DoorSpawn.enterMan, before the spawn opens the door); what he does inside is shown nowhere: nothing more. */
    fun admit(man: Man) {
    }

    /** Puts [man], who comes out of the house, on the door's enter point, at its depth. */
    fun placeMan(man: Man) {
        man.worldX = enterScreenPoint.components[0]
        man.worldZ = house.landscapeView.getTransition().computeDepth(enterScreenPoint.components[1])
    }

    override fun onAttach() {
        clip = house.getContent().getChildByNameOrNull(name) as DisplayObjectContainer?
        room.lights.onChange.add(lightsListener)
        update()
    }

    override fun onDetach() {
        room.lights.onChange.remove(lightsListener)
        clip = null
    }

    override fun updateColorTransform() {
        clip?.setColorTransform(if (open && room.lights.isOn) nightColorTransform else dayColorTransform)
    }

    private fun update() {
        val clip = clip ?: return
        val frame = textureName
        clip.children.forEach { it.isVisible = it.name == frame }
        updateColorTransform()
    }

    /** The timing of the door's frames: how long a frame shows, and how the frames repeat. */
    class DoorAnimation {
        var duration = Float.NaN
        private var mode = 0

        val frameDuration: Float
            get() = duration

        /** The frame duration under the name a house reads it by. */
        val center: Float
            get() = duration

        val loopMode: Int
            get() = mode

        var trackIndex: Int
            get() = mode
            set(value) { mode = value }

        fun setFrameDuration(value: Float) {
            duration = value
        }

        fun setSpeed(value: Float) = setFrameDuration(value)

        fun setLoopMode(value: Int) {
            mode = value
        }

        fun setStep(value: Int) = setLoopMode(value)
    }
}
