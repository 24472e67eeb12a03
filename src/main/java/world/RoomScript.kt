package world

/**
 * What runs in a [room] while its house shows: entered when the house shows, left when it goes,
 * recoloured with the house.
 */
abstract class RoomScript(val room: Room) {
    val part: LandscapePart
        get() = room.part

    /** The house's colour for what shines by itself at night. */
    protected val colorTransform: FloatArray
        get() = part.lightColorTransform

    /** The house's colour for what the daylight lights. */
    protected val dayColorTransform: FloatArray
        get() = part.dayColorTransform

    open fun applyColorTransforms() {
    }

    open fun onEnter() {
    }

    open fun onExit() {
    }
}
