/*
 * Holds an action-mode flag and an ordered list of menu actions whose titles come from
 * getActionTitle. addAction and setFlag append entries, findAction and clear look them up by id,
 * and equality depends on the list and the flag together.
 */
package app.settings

import i18n.Localizer

class ActionModeState(@JvmField var isStarted: Boolean) {
    @JvmField
    var menu = MenuActionList()

    val isEnabled: Boolean
        get() = isStarted

    /**
     * Returns the first action with this id, so after duplicate adds the earliest one wins; an id
     * not in the list throws Error instead of returning null.
     */
    fun findAction(id: Int): MenuAction {
        return menu.getActions().firstOrNull { it.id == id } ?: throw Error("Action id=$id not found")
    }

    /**
     * Appends without checking for an existing entry with the same id, so two calls with one id
     * give two actions.
     */
    fun addAction(id: Int, enabled: Boolean = false): MenuAction {
        val result = MenuAction(id, getActionTitle(id), enabled)
        menu.add(result)
        return result
    }

    /** Offers the action of this single-bit flag id, enabled or not. */
    fun setFlag(id: Int, enabled: Boolean) {
        addAction(id, enabled)
    }

    fun clear(id: Int) = menu.removeAction(id)

    /**
     * hashCode covers only the menu, so two states that differ only in isStarted pass the hash
     * check and are told apart by the isStarted comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is ActionModeState) return false
        if (hashCode() != other.hashCode()) return false
        if (isStarted != other.isStarted) return false
        if (menu != other.menu) return false
        return true
    }

    override fun hashCode(): Int {
        return menu.hashCode()
    }

    override fun toString(): String {
        return "ActionModeState: started=${isStarted}, ${menu}"
    }

    companion object {
        // Action ids are single-bit flags
        fun getActionTitle(id: Int): String {
            // Ids outside the listed cases get the untranslated text "Unknown".
            return when (id) {
                1 -> Localizer.translate("Properties")
                2 -> Localizer.translate("Surprises")
                65536 -> Localizer.translate("Pan and Crop")
                1048576 -> Localizer.translate("Horizon Level")
                16777216 -> Localizer.translate("Sky edge")
                16 -> Localizer.translate("Share")
                4096 -> Localizer.translate("Delete")
                268435456 -> Localizer.translate("Erase the sky")
                256 -> Localizer.translate("Comments")
                else -> "Unknown"
            }
        }
    }

}
