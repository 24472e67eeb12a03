package app.mode

/**
 * The app's mode for the landscape organizer. Whether the organizer runs to pick a landscape or
 * only to browse them is decided nowhere in the code (README), so it picks: a tap selects the
 * landscape, as the main window's organizer does.
 */
object AppMode {
    @JvmStatic
    fun isSelectMode(): Boolean = true
}
