package app.window

import app.door.HouseBase

/**
 * A part of a room that the room's light concerns: a window or a door. It is attached while its
 * house shows, follows the room's lights and takes the house's day and night colours.
 */
abstract class RoomPart(val room: DisplayContainer) {

    val house: HouseBase
        get() = room.house

    /** The house's colour for what the daylight lights. */
    protected val dayColorTransform: FloatArray
        get() = house.colorTransform

    /** The house's colour for what shines by itself at night: a lit window, an open door. */
    protected val nightColorTransform: FloatArray
        get() = house.lightColorTransform

    open fun onAttach() {
    }

    open fun onDetach() {
    }

    open fun onDispose() {
    }

    protected open fun setPlaying(play: Boolean) {
    }

    protected open fun updateColorTransform() {
    }

    internal fun play(play: Boolean) = setPlaying(play)

    internal fun colorsChanged() = updateColorTransform()
}
