/*
 * Starts the main screen as a returning user with a fixed time and RuStore install history, then
 * waits for a dialog. It checks the card's Russian title and confirms that no activity was started
 * while the card was showing. It then clicks the positive button and expects an activity to have
 * started.
 */
package app.guide

import android.app.AlertDialog
import app.background.AppHost
import app.platform.RecentItemsController
import app.store.CoreModel
import app.store.StoreType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import tutorial.ReturningUserStart
import yo.activity.StartTest
import yo.notification.rain.SunSandboxRunner

/**
 * A RuStore install (first version 1340) gets the subscription card from the guide chain; the store opens from the
 * card's button, not by itself when the card shows.
 */
@RunWith(SunSandboxRunner::class)
class RuStoreSubscriptionStartTest : ReturningUserStart() {
    @Test
    fun theStoreOpensFromTheCardsButton() {
        startMainScreen {
            TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T03:00:00Z"))
            // These values are written inside the start block, before returning(), so they are
            // already present when the screen starts.
            RecentItemsController.putInt("options.firstVersionCode", 1340)
            RecentItemsController.putString("options.firstLaunchVersion", "1.0")
            returning()
            // The store type is set only through AppHost.whenReady, once the host is ready.
            AppHost.whenReady { CoreModel.store = StoreType.RUSTORE }
        }
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val card = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Подписка на YoWindow в RuStore заработала", shadowOf(card).title)
        // Null from peekNextStartedActivity means that showing the card started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        card.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Подписаться", text) }.performClick()
        // A started activity is required only after the button is clicked.
        assertNotNull(started())
    }
}
