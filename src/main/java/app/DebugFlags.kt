package app

import app.util.BuildConfig

/** Debugging checks, on in debug builds. */
object DebugFlags {
    @JvmField
    var enabled: Boolean = BuildConfig.DEBUG
}
