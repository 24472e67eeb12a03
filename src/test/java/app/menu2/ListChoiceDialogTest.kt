/*
 * Checks that ListChoiceDialog marks the item whose id the view model holds, and that a list click
 * writes the clicked id back and moves the selection. The model is an anonymous
 * ListChoiceDialogViewModel with two ChoiceItems. The dialog is shown on a real AppCompatActivity
 * so that its ListView exists.
 */
package app.menu2

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.ui.ChoiceItem
import yo.lib.mp.model.ui.ListChoiceDialogViewModel

@RunWith(RobolectricTestRunner::class)
class ListChoiceDialogTest {
    @Test
    fun marksTheStoredChoiceAndStoresEachPick() {
        val items = listOf(ChoiceItem("location", "Here"), ChoiceItem("everywhere", "Everywhere", "Keep it"))
        val model = object : ListChoiceDialogViewModel() {
            override fun getItems() = items
            override fun getTitle() = "Where to show the landscape?"
        }
        // Set before the dialog is built, so the first marking comes from the stored id.
        model.selectedId.value = "everywhere"
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = ListChoiceDialog(model, activity).dialog as AlertDialog
        // The selection flags are read after show.
        dialog.show()
        assertFalse(items[0].isSelected)
        assertTrue(items[1].isSelected)

        val list = dialog.listView
        // The click uses the adapter's own view for position 0, as a tap on the first row would.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals("location", model.selectedId.value)
        assertTrue(items[0].isSelected)
        assertFalse(items[1].isSelected)
        // Without dismissOnChoice the dialog stays open for its OK button.
        assertTrue(dialog.isShowing)
    }
}
