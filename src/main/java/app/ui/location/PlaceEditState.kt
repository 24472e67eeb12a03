package app.ui.location

/**
 * Tracks changes made during a place editing session.
 */
class PlaceEditState {
    /**
     * Empty until the editing session assigns a place id.
     */
    var id: String = ""
    var homeChanged: Boolean = false
    var renamed: Boolean = false

    override fun toString(): String =
        "id=$id, homeChanged=$homeChanged, renamed=$renamed"
}
