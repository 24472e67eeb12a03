/*
 * Places plain RsControl boxes with a horizontal and a vertical layout, then checks child
 * positions and container size after validate. The checks cover gap, padding, alignment values and
 * the skipping of an invisible child.
 */
package app.geometry3

import app.ui.control.RsControl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.ui.LayoutContainer

@RunWith(RobolectricTestRunner::class)
class StackLayoutTest {
    private fun box(w: Float, h: Float) = RsControl().apply { setSize(w, h) }

    @Test
    fun aRowPlacesChildrenGapApartCentredAndTheContainerTakesItsSize() {
        val layout = HorizontalLayout()
        layout.gap = 10f
        layout.setPadding(5f)
        // Align value 1 is asserted to centre children across the row.
        layout.setAlign(1)
        val row = LayoutContainer(layout)
        val small = box(30f, 20f)
        val tall = box(50f, 40f)
        val hidden = box(70f, 70f)
        hidden.isVisible = false
        row.addChild(small)
        row.addChild(hidden)
        row.addChild(tall)
        row.validate()
        assertEquals(5f, small.x)
        assertEquals(5f + 30f + 10f, tall.x) // the hidden child takes no room
        assertEquals(5f + 10f, small.y) // centred in the tallest child's 40
        assertEquals(5f, tall.y)
        // 5 padding + 30 + 10 gap + 50 + 5 padding = 100; the hidden child adds no width and no
        // extra gap.
        assertEquals(5f + 30f + 10f + 50f + 5f, row.width)
        assertEquals(5f + 40f + 5f, row.height)
    }

    @Test
    fun aColumnStacksChildrenAndAlignsThemToTheEnd() {
        val layout = LayoutConfig()
        layout.gap = 4f
        // Align value 2 is asserted to push each child to the far edge of the column.
        layout.setAlign(2)
        val column = LayoutContainer(layout)
        val narrow = box(10f, 20f)
        val wide = box(40f, 30f)
        column.addChild(narrow)
        column.addChild(wide)
        column.validate()
        // The column is as wide as its widest child, 40, so the 10-wide box ends up at 40 − 10 =
        // 30.
        assertEquals(30f, narrow.x)
        assertEquals(0f, wide.x)
        assertEquals(0f, narrow.y)
        // 20 tall + 4 gap = 24; the height is 20 + 4 + 30 = 54, with no padding.
        assertEquals(24f, wide.y)
        assertEquals(54f, column.height)
    }
}
