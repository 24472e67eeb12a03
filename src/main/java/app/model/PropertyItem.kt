package app.model

/** One switch row of a landscape's properties: its place among the properties ui's children. */
class PropertyItem {
    @JvmField
    var index = 0
    @JvmField
    var title: String? = null
    @JvmField
    var isChecked = false
}
