package app.guide

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import tutorial.ReturningUserStart
import yo.activity.StartTest
import yo.core.options.AppOptions
import yo.notification.rain.SunSandboxRunner

/**
 * On Android 13+ with notifications not allowed, the prompt's count due (15 December, no Easter): the guide chain shows
 * the notification prompt's card, its Next asks POST_NOTIFICATIONS, and a denial shows the dialog that opens the
 * settings; the chain ends there.
 */
@RunWith(SunSandboxRunner::class)
class NotificationPromptStartTest : ReturningUserStart() {
    @Test
    fun nextAsksThePermission() {
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val activity = startMainScreen {
            TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T03:00:00Z"))
            notifications.setNotificationsEnabled(false)
            AppOptions.promptCount = 3
            returning()
        }
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val card = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Temperature in Status Bar", shadowOf(card).title)
        card.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Next", text) }.performClick()
        StartTest.runUntil { shadowOf(activity).lastRequestedPermission != null }
        // the card's closing counted, so the prompt is not due on the next start
        assertEquals(4, AppOptions.promptCount)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        StartTest.runUntil { ShadowDialog.getLatestDialog() != card }
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Open Settings", settings.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("YoWindow was not allowed to post notifications. Enable notifications in YoWindow system settings.",
            settings.findViewById<TextView>(android.R.id.message).text)
        assertEquals(null, fragment(activity).win.getGuideController().currentGuide)
    }
}
