/*
 * Pairs the selected landscape item with its action-mode state. Equality requires both to match,
 * while the hash comes from the item alone, or 1 when no item is set.
 */
package app.settings

/**
 * State of the current landscape section.
 */
class CurrentLandscapeSectionState {
    var currentItem: LandscapeViewItem? = null
    var actionModeState = ActionModeState(false)

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is CurrentLandscapeSectionState) return false
        if (hashCode() != other.hashCode()) return false
        if (currentItem != other.currentItem) return false
        if (actionModeState != other.actionModeState) return false
        return true
    }

    override fun hashCode(): Int {
        return currentItem?.hashCode() ?: 1
    }

    override fun toString(): String {
        return "CurrentLandscapeSectionState: item=${currentItem}, actions=${actionModeState}"
    }

}
