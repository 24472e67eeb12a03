package tutorial

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import yo.activity.StartTest
import yo.lib.mp.model.options.EggHuntOptions
import yo.notification.rain.SunSandboxRunner

/**
 * In the home's Easter days (Tokyo, 27 March 2027, Easter the 28th), a user who found an egg before (the hunt's state
 * saved, its welcome not seen) gets the egg hunt's welcome from the guide chain.
 */
@RunWith(SunSandboxRunner::class)
class EggHuntWelcomeStartTest : ReturningUserStart() {
    @Test
    fun theChainWelcomes() {
        startMainScreen {
            TimeUtils.setCurrentTime(TimeUtils.parseTime("2027-03-27T03:00:00Z"))
            EggHuntOptions.jsonString = """{"welcomeSeen":false,"found":[0]}"""
            returning()
        }
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val card = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Easter egg hunt", shadowOf(card).title)
        assertEquals("Start", card.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }
}
