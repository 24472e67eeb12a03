/*
 * Checks the base SettingsPage through a small subclass that has a group holding a units item,
 * plus a top-level about item. The units item's update copies the page's units field into its
 * summary. refresh must reach items nested in groups, findItem must search inside groups and
 * return null for unknown ids, and buildItems must clear before adding.
 */
package app.menu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.ui.settings.core.ClickableSettingsItem
import yo.ui.settings.core.GroupSettingsItem

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    private class Page : SettingsPage() {
        override val title = "Settings"
        var units = "metric"

        override fun buildItems() {
            // Without clear, a second buildItems would append a second copy of both top-level
            // items.
            clear()
            val main = GroupSettingsItem("main", null)
            addItem(main)
            main.add(object : ClickableSettingsItem("units", "Units") {
                // The test expects refresh to run this, so the summary follows whatever units
                // holds at that moment.
                override fun update() {
                    summary = units
                }
            })
            addItem(ClickableSettingsItem("about", "About"))
        }
    }

    @Test
    fun refreshRecomputesGroupChildrenThatFindItemReaches() {
        val page = Page()
        page.buildItems()
        page.units = "us"
        page.refresh()
        assertEquals("us", page.requireItem("units").summary)
        assertEquals("About", page.findItem("about")!!.title)
        assertNull(page.findItem("missing"))
        // Building again replaces the items instead of adding to them.
        page.buildItems()
        // Two top-level items, the group and about; the units item is counted inside the group.
        assertEquals(2, page.getItems().size)
    }
}
