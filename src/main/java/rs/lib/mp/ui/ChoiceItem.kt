package rs.lib.mp.ui

/**
 * A row of a single-choice list: the id that a pick stores, the label shown, an optional hint
 * under it, and whether the row is the selected one.
 */
class ChoiceItem(val id: String, val label: String?, val hint: String? = null) {
    var isSelected = false
}
