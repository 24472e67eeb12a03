/*
 * Starts the main screen on the shared server setup, builds the location picker from that activity
 * and presses back before anything is picked, expecting the picker to finish.
 */
package yo.widget

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import yo.location.ui.mp.search.LocationPickerActivity

/** Back on the location picker with nothing picked closes it. */
class PickerBackStartTest : WidgetServerStart() {
    @Test
    fun backClosesThePicker() {
        val main = startTheMainScreen()
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, Intent(main, LocationPickerActivity::class.java)).setup().get()
        picker.onBackPressed()
        assertTrue(picker.isFinishing)
    }
}
