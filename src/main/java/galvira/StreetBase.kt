package galvira

/**
 * A road of the street life: its x range, scaled by the street life when it is attached, and the
 * connections where it crosses the roads of the other kind.
 */
abstract class StreetBase {
    @JvmField
    var id: String? = null
    @JvmField
    var startX = 0f
    @JvmField
    var endX = 0f
    @JvmField
    var minX = 0f
    @JvmField
    var maxX = 0f
    @JvmField
    val connections = ArrayList<Connection>()

    /**
     * Where the road lies across its own run: the depth of a street, the x of an avenue.
     */
    abstract val position: Float

    protected fun setXRange(startX: Float, endX: Float) {
        this.startX = startX
        this.endX = endX
        minX = minOf(startX, endX)
        maxX = maxOf(startX, endX)
    }
}
