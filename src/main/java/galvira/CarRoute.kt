package galvira

import app.car.CarStreet
import rs.lib.mp.pixi.DisplayObject

/**
 * A lane of a car street: cars on it drive in its direction (1 or 2) at a depth from minZ to maxZ,
 * and it holds the cars that drive on it.
 */
class CarRoute(@JvmField var direction: Int, z1: Float, z2: Float = z1) {
    @JvmField
    var minZ = minOf(z1, z2)
    @JvmField
    var maxZ = maxOf(z1, z2)
    @JvmField
    var street: CarStreet? = null
    @JvmField
    var offsetX = 0f
    @JvmField
    var offsetZ = 0f
    @JvmField
    val actors = ArrayList<DisplayObject>()

    /** The doors on the route where its cars may stop; what a stop does is shown nowhere (cars.CarScript), so kept only. */
    var gates: List<SpawnBehavior>? = null
}
