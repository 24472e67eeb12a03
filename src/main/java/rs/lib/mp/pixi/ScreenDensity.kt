package rs.lib.mp.pixi

/**
 * The DPI buckets of the UI: bucket i draws at [scales][i] times the base size (mdpi, hdpi,
 * xhdpi, xxhdpi, xxxhdpi).
 */
object ScreenDensity {
    val scales = floatArrayOf(1f, 1.5f, 2f, 3f, 4f)

    /** Scale of bucket [dpi]; buckets past the last take the last one's. */
    fun calc(dpi: Int): Float = scales[dpi.coerceIn(0, scales.size - 1)]

    /** [calc] under the name the horses use (the scale of a texture scale index). */
    fun getScale(index: Int): Float = calc(index)

    fun fromDpi(dpi: Int): Float = calc(dpi)
}
