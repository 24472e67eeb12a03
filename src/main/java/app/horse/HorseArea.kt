package app.horse

/**
 * A pasture the walking horses graze on: its borders [leftX]..[rightX] and its ground [y], in
 * landscape units, and whether a path leads out at each border (a horse leaves there; at a border
 * with no path it turns around).
 */
class HorseArea(
    val leftX: Float,
    val rightX: Float,
    val y: Float,
    val leftEntrance: Boolean,
    val rightEntrance: Boolean
) {
    /** The borders as the herd compares them (an area whose start is its end is a single spot). */
    val start: Float
        get() = leftX
    val end: Float
        get() = rightX

    /** How many horses have been put on the pasture. */
    var horseCount = 0
        private set

    fun onHorseAdded() {
        horseCount++
    }
}
