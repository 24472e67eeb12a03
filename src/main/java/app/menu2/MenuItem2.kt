/*
 * Mutable data for one menu entry: id, style, icon, label and display extras such as badge, colors
 * and sale state. The three-argument constructor delegates with style 0. newSeparator makes an
 * entry with an empty id, style 1 and the label "separator".
 */
package app.menu2

class MenuItem2 {
    @JvmField
    var style = 0
    @JvmField
    var itemId: String
    @JvmField
    var icon: String? = null
    @JvmField
    var label: String? = null
    @JvmField
    var highlighted = false
    @JvmField
    var badge: String? = null
    @JvmField
    var hint: String? = null
    /**
     * Stays -1 unless MainMenu sets a color in sale mode; backgroundColor follows the same rule.
     */
    var textColor: Long = -1
    var backgroundColor: Long = -1
    @JvmField
    var onSale = false
    var extra: String? = null

    companion object MenuItemFactory {
        fun newSeparator(): MenuItem2 {
            val item = MenuItem2("", null as String?, "separator")
            item.style = 1
            return item
        }
    }

    constructor(id: String, style: Int, icon: String?, label: String?) {
        this.itemId = id
        this.style = style
        this.icon = icon
        this.label = label
    }

    constructor(id: String, icon: String?, label: String?) : this(id, 0, icon, label)


    /**
     * Shows only the id.
     */
    override fun toString(): String {
        return "item id=" + itemId
    }
}
