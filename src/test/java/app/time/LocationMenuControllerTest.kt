/*
 * Checks LocationMenuController's popup. Items appear in a ListView inside the latest popup
 * window. A click reports the item's menu position through itemSelectedEvent and ends the showing,
 * which fires the dismiss event once.
 */
package app.time

import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationMenuControllerTest {
    @Test
    fun shownItemsReportTheirMenuPositionAndDismissEndsTheShowing() {
        // A set-up AppCompatActivity with a FrameLayout as its content gives the popup an anchor.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val anchor = FrameLayout(activity)
        activity.setContentView(anchor)
        val controller = LocationMenuController()
        val picked = mutableListOf<Int>()
        controller.itemSelectedEvent.add { picked.add(it) }
        var dismissed = 0
        controller.getDismissEvent().add { dismissed++ }
        controller.show(activity, anchor, listOf(LocationMenuItem(0, "Rename"), LocationMenuItem(2, "Delete")))
        // Idling the main looper lets the popup show before its window is looked up.
        ShadowLooper.idleMainLooper()
        val list = findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        // Only the two model items are visible; the second row is menu position 2.
        assertEquals(2, list.adapter.count)
        list.performItemClick(list, 1, 1)
        ShadowLooper.idleMainLooper()
        // The one click both picks the item and dismisses the menu.
        assertEquals(listOf(2), picked)
        assertEquals(1, dismissed)
    }

    /**
     * Walks the view tree depth first and returns the first ListView found. Casting a leaf that is
     * not a group throws, and runCatching swallows that so the search moves on to the next child.
     * A tree with no ListView ends in NoSuchElementException.
     */
    private fun findList(view: android.view.View): ListView {
        if (view is ListView) return view
        val group = view as android.view.ViewGroup
        for (i in 0 until group.childCount) {
            runCatching { return findList(group.getChildAt(i)) }
        }
        throw NoSuchElementException()
    }
}
