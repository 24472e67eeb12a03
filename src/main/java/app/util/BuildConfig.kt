package app.util

import rs.lib.mp.pixi.ScreenDensity

/** How this build of the app runs: a release build, at normal speed, outside tests. */
object BuildConfig {
    @JvmField
    val DEBUG: Boolean = false

    /** Stretches animation timers; above 1 slows them down. */
    @JvmField
    var timeScale: Float = 1f

    @JvmField
    var isTest: Boolean = false

    // Run modes that nothing in the app sets (README): errors are reported, not thrown.
    @JvmField
    val throwOnError = false

    @JvmField
    val offline = false

    @JvmField
    val isStaticMode = false

    /** The asset folder of each dpi bucket, in ScreenDensity.scales' order (1x to 4x). */
    @JvmStatic
    fun getDpiDirs(): Array<String> = arrayOf("mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    /** The scale of a dpi bucket against mdpi, and its folder name as the bucket's label. */
    @JvmStatic
    fun getDpiScale(dpi: Int): Float = ScreenDensity.calc(dpi)

    @JvmStatic
    fun getDpiLabel(dpi: Int): String = getDpiDirs()[dpi.coerceIn(0, 4)]
}
