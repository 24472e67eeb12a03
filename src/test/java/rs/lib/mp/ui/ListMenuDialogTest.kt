/*
 * Checks ListMenuDialog through the SelectionMenu interface on a Robolectric activity. Showing it
 * opens a dialog whose list holds the items' titles. A click reports the clicked item's id to the
 * item click callback. The select callback runs only once the dialog is dismissed.
 */
package rs.lib.mp.ui

import android.app.Activity
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ListMenuDialogTest {
    @Test
    fun menuShowsTitlesAndReportsThePickedItemAndItsClosing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val menu: SelectionMenu = ListMenuDialog(arrayListOf(MenuItem("Village", "v"), MenuItem("Ocean", "o")), activity)
        val picked = mutableListOf<String>()
        var closed = 0
        menu.setOnItemClick { picked.add(it.id) }
        menu.setOnSelect { closed++ }
        menu.show()
        // Runs pending main-looper work before the latest dialog is taken.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(yo.app.R.id.list)
        assertEquals("Ocean", list.adapter.getItem(1).toString())
        // Position 1 is the second item, Ocean, with id o. The click alone does not count as
        // closing the menu.
        list.performItemClick(list, 1, 1)
        assertEquals(listOf("o"), picked)
        assertEquals(0, closed)
        dialog.dismiss()
        ShadowLooper.idleMainLooper()
        assertEquals(1, closed)
    }
}
