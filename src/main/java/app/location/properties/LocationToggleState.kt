/*
 * Mutable view state for the current-location toggle; createHidden gives an invisible, unchecked
 * one labelled "?", and toString leaves out the label.
 */
package app.location.properties

class LocationToggleState {
    var visible: Boolean = false
    var checked: Boolean = false
    var label: String = "?"

    companion object {
        fun createHidden(): LocationToggleState {
            return LocationToggleState().apply { visible = false }
        }
    }

    override fun toString(): String {
        return "visible=$visible, checked=$checked"
    }
}
