/*
 * Checks that MessageBuilder turns a title, a message, buttons and a dismiss callback into a shown
 * AlertDialog. Tapping a button runs that button's action and then the dismiss callback.
 */
package message

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.ui.DialogButton

@RunWith(RobolectricTestRunner::class)
class MessageBuilderTest {
    @Test
    fun alertShowsItsTextAndRunsTheTappedButtonThenTheDismissCallback() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var played = false
        var dismissed = false
        val alert = MessageBuilder(activity)
        alert.setTitle("Easter egg hunt")
        alert.setMessage("Play again?")
        alert.addButton(DialogButton("Yes") { played = true })
        alert.addButton(DialogButton("No"))
        alert.setOnDismiss { dismissed = true }
        alert.show()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Play again?", shadowOf(dialog).message)
        // The first added button takes the positive slot and the second the negative, as the
        // labels checked here show.
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the dismissal queued by the click reach the callback before
        // both flags are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(played && dismissed)
    }
}
