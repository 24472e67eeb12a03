/*
 * Reads the rotation afresh on each access from the app context's window service, so it follows
 * the display as it turns.
 */
package app.device

import android.content.Context
import android.view.WindowManager
import app.util.AppContextHolder

/**
 * The default display's rotation, as android.view.Surface numbers it (0, 1 = 90, 2 = 180, 3 = 270).
 */
object DisplayInfo {
    @Suppress("DEPRECATION")
    val rotation: Int
        get() {
            val windowManager = AppContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return windowManager.defaultDisplay.rotation
        }
}
