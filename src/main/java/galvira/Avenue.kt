package galvira

/**
 * A road that runs in depth, from (startX, startZ) to (endX, endZ), startWidth and endWidth wide at
 * its ends.
 */
class Avenue(
    startX: Float,
    endX: Float,
    @JvmField var startWidth: Float,
    @JvmField var endWidth: Float,
    @JvmField var startZ: Float,
    @JvmField var endZ: Float,
) : StreetBase() {
    /**
     * The depths of the avenue's start and end, in the street life's scale once it is attached.
     */
    @JvmField
    var minZ = startZ
    @JvmField
    var maxZ = endZ

    init {
        setXRange(startX, endX)
    }

    /** The avenue's spots (a town's crossing points); nothing shown walks men to them, so kept only. */
    private var locations: List<StreetLocation> = emptyList()

    fun setLocations(value: List<StreetLocation>) {
        locations = value
    }

    override val position: Float
        get() = (startX + endX) / 2

    /**
     * The avenue's x at the depth z, along the line from its start (at minZ) to its end (at maxZ).
     */
    fun distanceAt(z: Float): Float = startX + (endX - startX) * along(z)

    /**
     * The x to walk at at the depth z: men heading to a larger z (direction 3) keep to the avenue's
     * left half, those heading back (4) to its right half; other directions take the middle.
     */
    fun xAt(z: Float, direction: Int): Float {
        val width = startWidth + (endWidth - startWidth) * along(z)
        val lane = when (direction) {
            3 -> -width / 4
            4 -> width / 4
            else -> 0f
        }
        return distanceAt(z) + lane
    }

    private fun along(z: Float): Float = if (maxZ == minZ) 0f else (z - minZ) / (maxZ - minZ)
}
