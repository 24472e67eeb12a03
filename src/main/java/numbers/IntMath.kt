package numbers

object IntMath {
    /** An angle in whole degrees brought into 0..359 (-90 gives 270, 450 gives 90). */
    @JvmStatic
    fun normalize(degrees: Int): Int = Math.floorMod(degrees, 360)
}
