/*
 * Shows a popup of up to four fixed slots inflated from a menu resource. A slot is visible only
 * when the caller passes a LocationMenuItem whose id matches the slot, which supplies its label. A
 * tap maps the resource item id back to a slot index from 0 to 3 and dispatches it on
 * itemSelectedEvent. Dismissal clears the selection listeners, resets state and fires
 * dismissEvent, so listeners must be added again for each showing.
 */
package app.time

import yo.app.R
import app.thumbnail.DrawableResources
import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.log

class LocationMenuController {
    /**
     * The popup currently shown; it is non-null from a successful show until dismissal and is what
     * makes a second show a no-op.
     */
    private var menu: MenuPopupHelper? = null
    private var menuShown = false
    private val dismissEvent = EventDispatcher2()
    @JvmField
    val itemSelectedEvent = EventDispatcher<Int>()
    /**
     * The index is both the item's position in the inflated menu and the id matched against
     * LocationMenuItem.getMenuId.
     */
    private val menuEntries = listOf(
            MenuEntry(0, DrawableResources.menuIconFirst),
            MenuEntry(1, DrawableResources.menuIconSecond),
            MenuEntry(2, R.drawable.menu_icon_third),
            MenuEntry(3, R.drawable.menu_icon_fourth))

    /**
     * Inverse of the slot order in the menu resource, e.g. menu_item_third yields 2; unknown ids
     * throw.
     */
    private fun indexOfItemId(id: Int): Int {
        return when (id) {
            R.id.menu_item_first -> 0
            R.id.menu_item_second -> 1
            R.id.menu_item_third -> 2
            R.id.menu_item_fourth -> 3
            else -> throw IllegalArgumentException("Invalid arg $id")
        }
    }

    fun dismissMenu() {
        menu?.dismiss()
    }

    fun resetSelection() {
        itemSelectedEvent.removeAll()
    }

    fun getDismissEvent(): EventDispatcher2 {
        return dismissEvent
    }

    fun show(activity: Activity, anchor: View, menuViewModel: List<LocationMenuItem>) {
        // A popup is already open, so a second call is silently ignored.
        if (menu != null) {
            return
        }
        if (menuShown) {
            throw IllegalStateException("Already shown")
        }
        val popup = PopupMenu(activity, anchor)
        popup.inflate(R.menu.location_menu)
        val menu = popup.menu
        menuEntries.forEach { entry ->
            val item = menuViewModel.firstOrNull { m -> m.getMenuId() == entry.getMenuItemIndex() }
            // getItem takes a position, so this relies on the menu resource declaring the items in
            // slot order.
            val menuItem = menu.getItem(entry.getMenuItemIndex())

            // Slots the caller did not supply stay hidden; for duplicate ids only the first match
            // is used.
            menuItem.setVisible(item != null)
            item?.let {
                menuItem.setTitle(item.getLabel())
                menuItem.setIcon(ContextCompat.getDrawable(activity, entry.getIconRes()))
            }
        }

        // With no items nothing is shown and no state changes, so show can be called again later.
        if (menuViewModel.isEmpty()) {
            return
        }
        popup.setOnMenuItemClickListener { item -> onItemSelected(item) }
        // The helper wraps the same menu so setForceShowIcon can display the icons, while the
        // listener set on popup still gets the clicks through that shared menu.
        val menuBuilder = popup.menu as MenuBuilder
        val popupHelper = MenuPopupHelper(activity, menuBuilder, anchor)
        popupHelper.setForceShowIcon(true)
        popupHelper.setOnDismissListener { onMenuDismissed() }
        popupHelper.show()
        this.menu = popupHelper
        menuShown = true
    }

    private fun onItemSelected(item: MenuItem): Boolean {
        val index = indexOfItemId(item.getItemId())
        itemSelectedEvent.dispatch(index)
        return true
    }

    private fun onMenuDismissed() {
        log("LocationMenuController", "onDismiss")
        // Clearing before dispatching dismissEvent keeps listeners from this showing from seeing
        // later selections.
        itemSelectedEvent.removeAll()
        menuShown = false
        menu = null
        dismissEvent.dispatch()
    }

    private class MenuEntry(private val menuItemIndex:Int, private val iconRes:Int) {
        fun getMenuItemIndex(): Int {
            return menuItemIndex
        }

        fun getIconRes(): Int {
            return iconRes
        }
    }
}
