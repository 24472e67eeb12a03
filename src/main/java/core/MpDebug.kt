package core

/** Debug overrides; off in a normal run. */
object MpDebug {
    /** Use [dpi] as the DPI bucket instead of the one the screen gives. */
    @JvmField
    var forceDpi = false

    /** The forced DPI bucket; -1 while unset. */
    @JvmField
    var dpi = -1
}
