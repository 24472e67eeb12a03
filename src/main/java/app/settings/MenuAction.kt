package app.settings

import ui.MenuItem

/**
 * View model for a menu item.
 */
class MenuAction(id: Int, title: String, @JvmField var isEnabled: Boolean) : MenuItem(id, title) {
    /**
     * Shows only the title, so list dumps omit id and enabled state.
     */
    override fun toString(): String {
        return "t=${title}"
    }
}
