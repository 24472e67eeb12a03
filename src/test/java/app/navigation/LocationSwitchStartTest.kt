/*
 * Starts the main screen, taps the header's actions view and checks that the started intent
 * targets LocationPickerActivity. It then hands a result with a locationId extra back to the
 * activity. The selector's mainInfo changes later than that, so the test polls until its id
 * matches.
 */
package app.navigation

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest

/** The header's location button opens the location picker; the location picked there becomes the main screen's. */
class LocationSwitchStartTest : MainScreenStart() {
    @Test
    fun aLocationPickedOnThePickerBecomesTheMainScreens() {
        val activity = startMainScreen()
        val main = fragment(activity)
        tap(main, main.win.glView.screen.header.actionsView)
        val picker = started()!!
        assertEquals(yo.location.ui.mp.search.LocationPickerActivity::class.java.name, picker.component?.className)
        // The result goes to the activity that started the picker, with the id under the key
        // locationId.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:3143244"))
        val selector = main.win.getWindowModel().model
        StartTest.runUntil { selector.mainInfo?.id == "gn:3143244" }
        assertEquals("gn:3143244", selector.mainInfo?.id)
    }
}
