/*
 * Builds two settings categories of landscape rows and checks which row pairs ItemsDiffCallback
 * treats as the same item and which as the same content.
 */
package diff

import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ItemsDiffCallbackTest {
    /**
     * Each id becomes a LandscapeViewItem under the category id author, and the flag sets the
     * category's thumbnail mode.
     */
    private fun category(showThumbnails: Boolean, vararg ids: String) = CategoryViewItem("author", "Author").apply {
        this.showThumbnails = showThumbnails
        ids.forEach { items.add(LandscapeViewItem("author", it)) }
    }

    @Test
    fun rowsAreTheSameItemUnlessTheThumbnailModeChanged() {
        val old = category(true, "a", "b")
        val new = category(true, "a", "c")
        new.items[0].isPremium = true
        val callback = ItemsDiffCallback(old, new)
        // Equal rows are the same item; a premium change is a change of the row, not of its content.
        assertFalse(callback.areItemsTheSame(0, 0))
        assertTrue(callback.areContentsTheSame(0, 0))
        assertFalse(callback.areContentsTheSame(1, 1))
        // With no premium change, the same ids in the same mode give the same item.
        assertTrue(ItemsDiffCallback(old, category(true, "a", "b")).areItemsTheSame(0, 0))
        // Switching thumbnails off makes row 0 a different item with different content, although
        // its id is unchanged.
        val switched = ItemsDiffCallback(old, category(false, "a", "b"))
        assertFalse(switched.areItemsTheSame(0, 0))
        assertFalse(switched.areContentsTheSame(0, 0))
    }
}
