/*
 * Keeps menu actions in insertion order and allows duplicate ids. getActions exposes the live
 * list, so changes made through it affect this object, its equality and its hash.
 */
package app.settings

class MenuActionList {
    private val actions = ArrayList<MenuAction>()

    fun add(action: MenuAction) {
        actions.add(action)
    }

    fun isNotEmpty(): Boolean {
        return actions.isNotEmpty()
    }

    fun getActions(): MutableList<MenuAction> {
        return actions
    }

    fun containsAction(id: Int): Boolean {
        return actions.any { it.id == id }
    }

    fun removeAction(id: Int) {
        // Removes every action with this id, not only the first; an absent id changes nothing.
        actions.removeAll { it.id == id }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is MenuActionList) return false
        // The hash check is a quick reject; the size and element-by-element checks below decide.
        if (hashCode() != other.hashCode()) return false
        if (actions.size != other.getActions().size) return false
        for (i in actions.indices) {
            if (actions[i] != other.getActions()[i]) return false
        }
        return true
    }

    override fun hashCode(): Int {
        return actions.hashCode()
    }

    override fun toString(): String {
        return "menu flags=${actions.joinToString(",")}"
    }
}
