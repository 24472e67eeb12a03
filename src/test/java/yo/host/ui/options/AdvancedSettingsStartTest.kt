/*
 * Opens Settings from the main screen through SettingsStartTest's helpers, switches the locale to
 * Russian, then opens the Advanced screen and taps its rows by key. The "fun" row flips the
 * surprises option, "root_domain" shows a dialog, and "blocked_accounts" starts MelraRelActivity
 * in blocked mode. "send_report" ends in a mail started by the main activity, after each screen's
 * result is answered back to the one that opened it.
 */
package yo.host.ui.options

import android.content.Intent
import i18n.Localizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.ui.options.comments.MelraRelActivity
import yo.host.ui.options.SettingsStartTest.Companion.answer
import yo.host.ui.options.SettingsStartTest.Companion.openSettings
import yo.host.ui.options.SettingsStartTest.Companion.start
import yo.host.ui.options.SettingsStartTest.Companion.tap

/** Settings' Advanced screen: a switch, the server choice, the blocked commenters, and the report that the main window mails. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AdvancedSettingsStartTest {
    @Test
    fun advancedRowsSwitchPickTheServerAndSendTheReport() {
        val (main, settings) = openSettings()
        // the Server row shows in Russian
        Localizer.setCurrentLocale("ru")
        tap(settings, "advanced")
        val advanced = start(settings).get()
        // Read before the tap, so the check holds whichever value the option starts with.
        val surprises = AppOptions.getSurprises().isEnabled
        tap(advanced, "fun")
        assertEquals(!surprises, AppOptions.getSurprises().isEnabled)
        tap(advanced, "root_domain")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        tap(advanced, "blocked_accounts")
        val commenters = shadowOf(advanced).nextStartedActivity
        assertEquals(MelraRelActivity::class.java.name, commenters.component!!.className)
        assertEquals("blocked", commenters.getStringExtra("mode"))
        // the report goes back through the settings to the main window, which mails it
        tap(advanced, "send_report")
        // Answered from the inner screen outward: Advanced's result to Settings first, then
        // Settings' to the main activity.
        answer(advanced, settings, AdvancedActivity::class.java)
        answer(settings, main, SettingsActivity::class.java)
        // The started activity is a chooser whose EXTRA_INTENT wraps the mail intent checked here.
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("detailed report"))
    }
}
