/*
 * Base for settings pages: subclasses fill a list of top-level items in buildItems, and the page
 * passes each item's change signal on to the onChange callback. Items must be registered through
 * addItem so the listener is attached, and clear detaches it before emptying the list.
 */
package app.menu

import callback.Callback2
import yo.ui.settings.core.GroupSettingsItem
import yo.ui.settings.core.SettingsItem
import rs.core.event.ChangeListener
import rs.lib.mp.ui.Actor
import yo.lib.mp.model.YoModel

abstract class SettingsPage : Actor() {
    private val items: MutableList<SettingsItem> = ArrayList()
    private val changeListener = ItemChangeListener()
    var onChange: Callback2? = null
    abstract val title: String

    fun addItem(node: SettingsItem) {
        items.add(node)
        // All top-level items share one listener, so a change in any of them invokes onChange.
        node.changeSignal().addListener(this.changeListener)
    }

    abstract fun buildItems()

    fun saveOptions() {
        YoModel.options.save()
    }

    fun clear() {
        val it = this.items.iterator()
        while (it.hasNext()) {
            val node = it.next()
            (node as? GroupSettingsItem)?.removeChildren()
            node.changeSignal().removeListener(this.changeListener)
        }
        this.items.clear()
    }

    fun requireItem(childId: String): SettingsItem {
        val result = findItem(childId)
        // checkNotNull throws IllegalStateException when no item has the id.
        return checkNotNull(result)
    }

    fun findItem(childId: String): SettingsItem? {
        // Searches one level deep, checks a group's children before the group itself, and returns
        // the first match.
        for (item in items) {
            if (item is GroupSettingsItem) {
                for (subItem in item.getItems()) {
                    if (subItem.getId() == childId) {
                        return subItem
                    }
                }
            }

            if (item.getId() == childId) {
                return item
            }
        }

        return null
    }

    fun getItems(): List<SettingsItem> = items

    /**
     * Invalidates every top-level item and, for groups, their direct children as well.
     */
    fun refresh() {
        val childs = this.getItems()
        for (item in childs) {
            if (item is GroupSettingsItem) {
                item.invalidate()
                for (subItem in item.getItems()) {
                    subItem.invalidate()
                }
            } else {
                item.invalidate()
            }
        }
    }

    override fun onDispose() {
        this.clear()
        this.onChange = null
    }

    private inner class ItemChangeListener : ChangeListener<SettingsItem> {
        override fun onEvent(value: SettingsItem) {
            onChange?.invoke()
        }
    }

    companion object {
    }
}
