package yo.lib.mp.model

/** The build kind: a release build, or a debug build with debug logging and banners. */
object Version {
    @JvmField
    var RELEASE = false
}
