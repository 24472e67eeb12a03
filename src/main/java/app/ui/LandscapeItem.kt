package app.ui

/** An entry of the organizer's add menu: its id (0 camera, 1 photos, 2 browse) and title. */
class LandscapeItem(@JvmField val id: Int, @JvmField val title: String) {
    override fun toString(): String = title
}
