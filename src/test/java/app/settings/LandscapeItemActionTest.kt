/*
 * Checks that a removal action is flagged only as removed, keeps its index 3 and takes the item's
 * category "author", while an addition is flagged only as changed.
 */
package app.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LandscapeItemActionTest {
    @Test
    fun aRemovalFlagsOnlyTheRemovalAndCarriesTheItemsCategory() {
        val removal = LandscapeItemAction.createRemoval(3, LandscapeViewItem("author", "file:///a"))
        assertTrue(removal.isRemoved)
        assertFalse(removal.isChanged)
        assertEquals(3, removal.index)
        assertEquals("author", removal.category)
        val addition = LandscapeItemAction.createAddition(0, LandscapeViewItem("recent", "file:///b"))
        assertTrue(addition.isChanged)
        assertFalse(addition.isRemoved)
    }
}
