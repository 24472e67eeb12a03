package a2

import android.os.Build
import config.FeatureFlags
import rs.core.event.EventDispatcher

/** Whether the app runs as a TV app: on a TV device, or started by the TV activity. */
object DeviceFlags {
    private var tvMode = false

    /** Dispatches the new TV state when the TV activity switches it. */
    @JvmField
    val tvStatus = EventDispatcher<Boolean>()

    @JvmStatic
    val isTv: Boolean
        get() = tvMode || FeatureFlags.isTv()

    /** A Xiaomi device, whose MIUI system takes the app's own notification icon on request. */
    @JvmField
    val isMiui: Boolean = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)

    // Nothing in the app marks a restricted device or sets the requests' device flag (README).
    @JvmField
    val isRestricted = false

    @JvmField
    val isActive = false

    @JvmStatic
    fun setTv(value: Boolean) {
        if (tvMode == value) return
        tvMode = value
        tvStatus.dispatch(value)
    }
}
