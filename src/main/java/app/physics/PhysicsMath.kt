package app.physics

object PhysicsMath {
    /** Eases [value] by [factor]: a lantern's tilt is the wind's speed over it (linear; no curve is shown). */
    fun ease(value: Float, factor: Float): Float = value / factor
}
