/*
 * Holds an item's fixed type with a mutable selection flag, name and private tag; the second
 * constructor chains to the first and then sets the tag and name.
 */
package app.stations

open class SelectableItem {
    val type: ItemType
    private var tag: String = ""
    var isSelected: Boolean = false
    var name: CharSequence? = null

    constructor(type: ItemType) {
        this.type = type
    }

    constructor(type: ItemType, tag: String = "", title: String? = null) : this(type) {
        this.tag = tag
        this.name = title
    }
}
