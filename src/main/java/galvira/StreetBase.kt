package galvira

import app.landscape4.BaseScreen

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

    /** The street screen the road was attached to (StreetLife.initRoads), before its x range is scaled. */
    var owner: BaseScreen? = null
        private set

    fun attach(owner: BaseScreen) {
        this.owner = owner
    }

    protected fun setXRange(startX: Float, endX: Float) {
        this.startX = startX
        this.endX = endX
        minX = minOf(startX, endX)
        maxX = maxOf(startX, endX)
    }
}
