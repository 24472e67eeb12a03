/*
 * Holds a mutable 3D point whose coordinates start as NaN; fromXZ leaves y as NaN, so an unset
 * axis can be detected with isNaN.
 */
package app.landscape4

class ScrollPoint {
    @JvmField
    var x = Float.NaN
    @JvmField
    var y = Float.NaN
    @JvmField
    var z = Float.NaN
    private var magnitude = Float.NaN

    companion object {
        fun fromXYZ(x: Float, y: Float, z: Float): ScrollPoint {
            val p = ScrollPoint()
            p.x = x
            p.y = y
            p.z = z
            return p
        }

        fun fromXZ(x: Float, z: Float): ScrollPoint {
            val p = ScrollPoint()
            p.x = x
            p.z = z
            return p
        }
    }
}
