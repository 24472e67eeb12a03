package display

import android.view.Menu

/**
 * Styles a screen's options menu. No style is shown for it, so the menu keeps the one the system
 * gives it (README).
 */
object MenuStyler {
    fun style(menu: Menu) {
    }
}
