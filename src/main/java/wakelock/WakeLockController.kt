package wakelock

import android.content.Context
import android.os.PowerManager
import app.util.AppContextHolder

/**
 * The app's one screen wake lock (an alarm keeps the screen on): acquired and released as a
 * whole, not counted.
 */
object WakeLockController {
    private var wakeLock: PowerManager.WakeLock? = null

    val isHeld: Boolean
        get() = wakeLock?.isHeld == true

    @Suppress("DEPRECATION")
    fun acquire() {
        if (isHeld) return
        val powerManager = AppContextHolder.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "yowindow:alarm"
        )
        lock.setReferenceCounted(false)
        lock.acquire()
        wakeLock = lock
    }

    fun release() {
        val lock = wakeLock ?: return
        if (lock.isHeld) lock.release()
        wakeLock = null
    }
}
