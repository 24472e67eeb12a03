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
    @JvmField
    var minZ = minOf(startZ, endZ)
    @JvmField
    var maxZ = maxOf(startZ, endZ)

    init {
        setXRange(startX, endX)
    }

    override val position: Float
        get() = (startX + endX) / 2

    /**
     * The avenue's x at the depth z, along the line from its start to its end.
     */
    fun distanceAt(z: Float): Float {
        if (endZ == startZ) return startX
        return startX + (endX - startX) * (z - startZ) / (endZ - startZ)
    }
}
