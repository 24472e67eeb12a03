package rs.lib.mp.ui

/**
 * A menu of items that the host shows. It reports the item that the user picks through
 * onItemSelected, and its closing through onDismiss.
 */
abstract class SelectionMenu {
    var onItemSelected: ((ListMenuItem) -> Unit)? = null
    var onDismiss: ((SelectionMenu) -> Unit)? = null

    fun setOnItemClick(callback: (ListMenuItem) -> Unit) {
        onItemSelected = callback
    }

    fun setOnSelect(callback: (SelectionMenu) -> Unit) {
        onDismiss = callback
    }

    abstract fun show()
}

typealias Menu = SelectionMenu
typealias ListMenu = SelectionMenu
typealias BaseDialog = SelectionMenu
