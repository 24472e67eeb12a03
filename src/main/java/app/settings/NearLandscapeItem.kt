/*
 * A LandscapeViewItem fixed to category "near" that starts lockable with the title hidden.
 */
package app.settings

/**
 * Item for the "near" category
 */
class NearLandscapeItem(id: String) : LandscapeViewItem("near", id) {
    @JvmField
    var isNearby = false

    @JvmField
    var isFeatured = false

    init {
        showTitle = false
        isLockable = true
    }
}
