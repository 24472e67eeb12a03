package app.navigation

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.lib.mp.model.options.EggHuntOptions

/**
 * The egg hunt's notification tapped while the app is not running: the main activity starts with its extras, the window
 * shows the egg hunt's welcome, and its Start saves the welcome as seen.
 */
class EggHuntNotificationStartTest : MainScreenStart() {
    @Test
    fun theWelcomeShows() {
        val tap = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(IntentExtras.KEY_ORIGIN, IntentExtras.FIREBASE_ORIGIN).putExtra(IntentExtras.KEY_ID, "easterEggHunt")
        startMainScreen(tap)
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val card = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Easter egg hunt", shadowOf(card).title)
        card.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Start", text) }.performClick()
        StartTest.runUntil { EggHuntOptions.isWelcomeSeen() }
        assertEquals("""{"welcomeSeen":true,"found":[]}""", EggHuntOptions.jsonString)
    }
}
