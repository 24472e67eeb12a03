package app.stations

/**
 * A row of the weather settings screens: whether it shows, its id (which row, and what a click on
 * it opens), its title and the summary under it.
 */
class SettingsItem @JvmOverloads constructor(var visible: Boolean, val id: Int = 0, var title: String? = null) {
    var summary: String? = null
}
