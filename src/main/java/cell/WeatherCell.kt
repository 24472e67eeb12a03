package cell

/**
 * One cell of the radar's weather row: the icon of the strongest weather in its time span (0: no
 * forecast there, so no icon), and whether the span holds the current time.
 */
class WeatherCell @JvmOverloads constructor(var iconId: Int, var current: Boolean = false) {
    val isEmpty: Boolean get() = iconId == 0

    /** A cell with no icon keeps its place in the row but shows nothing. */
    val isPlaceholder: Boolean get() = isEmpty
    val visible: Boolean get() = !isEmpty
    val imageResId: Int get() = iconId
    val highlighted: Boolean get() = current

    override fun toString(): String = "WeatherCell(icon=$iconId, current=$current)"
}
