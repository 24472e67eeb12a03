/*
 * A header row whose constructor title becomes the item name; the separate title field starts
 * empty.
 */
package app.stations

class HeaderItem(title: String, tag: String) : SelectableItem(ItemType.TYPE_HEADER, tag) {

    init {
        this.name = title
    }

    var title: String = ""

    var isExpanded: Boolean = false
}
