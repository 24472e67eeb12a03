/*
 * Checks that when the adapter's entry is a plain string rather than a list item, getView returns
 * a row with no tag set.
 */
package app.ui.location

import android.widget.FrameLayout
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationListAdapterTest {
    @Test
    fun anEntryThatIsNoListItemLeavesItsRowUnfilled() {
        val context = RuntimeEnvironment.getApplication()
        // The only entry is the string "header", which is not a list item.
        val adapter = LocationListAdapter(context, R.layout.two_line_item, listOf<Any?>("header"))
        val row = adapter.getView(0, null, FrameLayout(context))
        assertNull(row.tag)
    }
}
