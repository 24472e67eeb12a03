package galvira

import app.random.RandomSource

/**
 * A road that runs along x, from startX to endX, between the depths minZ and maxZ.
 */
open class Street(startX: Float, endX: Float, z1: Float, z2: Float = z1) : StreetBase() {
    @JvmField
    var minZ = minOf(z1, z2)
    @JvmField
    var maxZ = maxOf(z1, z2)

    init {
        setXRange(startX, endX)
    }

    fun centerZ(): Float = (minZ + maxZ) / 2

    /** The street's depth scale, as a street life takes it (streetScale): its far depth, as the station's. */
    val scale: Float
        get() = maxZ

    fun randomX(): Float = minX + (maxX - minX) * RandomSource.nextFloat()

    fun randomZ(): Float = minZ + (maxZ - minZ) * RandomSource.nextFloat()

    override val position: Float
        get() = centerZ()
}
