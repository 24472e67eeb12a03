package a2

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

    @JvmStatic
    fun setTv(value: Boolean) {
        if (tvMode == value) return
        tvMode = value
        tvStatus.dispatch(value)
    }
}
