package rs.lib.mp.pixi

/**
 * The scale of a DPI bucket id, as [ScreenDensity] keeps it.
 */
object DpiUtil {
    @JvmStatic
    val instance: DpiUtil get() = this

    fun getDpiScale(dpiId: Int): Float = ScreenDensity.calc(dpiId)

    fun toScale(dpiId: Int): Float = ScreenDensity.calc(dpiId)
}
