package rs.lib.mp.ui

/**
 * A row of a menu: the title that the list shows and the id that a pick reports.
 */
class ListMenuItem(val title: String, val id: String) {
    /**
     * The list adapter shows an item by its string, so this is the title.
     */
    override fun toString(): String {
        return title
    }
}

typealias MenuItem = ListMenuItem
