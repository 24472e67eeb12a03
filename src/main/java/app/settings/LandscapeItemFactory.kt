/*
 * Builds placeholder LandscapeViewItem entries, marked as stubs, from a category and landscape id.
 */
package app.settings

abstract class LandscapeItemFactory {
    companion object {
        fun create(category: String, id: String): LandscapeViewItem {
            val result = LandscapeViewItem(category, id)
            result.isStub = true
            return result
        }
    }
}
