package app.util

/** Switches of this build: debugging checks and traces, and the variants of its screenshots. */
object BuildFlags {
    @JvmField
    var isDebug: Boolean = BuildConfig.DEBUG

    /** Checks that only hold in strict debugging runs. */
    @JvmField
    var isStrict: Boolean = false

    @JvmField
    var TRACE: Boolean = false

    /** Screenshots are taken of the New Year variants of the landscapes. */
    @JvmField
    var newYear: Boolean = false

    @JvmField
    var screenshotMode: Boolean = false

    @JvmField
    var isRewardFree: Boolean = false
}
