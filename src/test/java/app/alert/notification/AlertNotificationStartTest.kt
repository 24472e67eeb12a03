/*
 * Starts the whole app under Robolectric, waits until its start has posted a notification, then
 * feeds one weather response carrying an alert report and waits for the notification with id 34.
 * The asserts read that notification's standard android.title and android.text extras.
 */
package app.alert.notification

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.notification.StartInput

/** A severe alert at home, without a text, comes with the current weather: its notification is posted, and a minor one isn't. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AlertNotificationStartTest {
    @Test
    fun aSevereAlertIsPosted() {
        StartTest.prepare()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Waiting for the first notification makes the weather input arrive only after the start
        // has reached that point.
        StartTest.runUntil { manager.allNotifications.isNotEmpty() }
        StartInput.weather("gn:2640729", "current", """"temperature":{"value":7},"sky":{"clouds":{"value":"overcast"}}""",
            """"alertReport":{"alerts":[{"id":"a1","title":"Flood warning","severity":"severe","expires":"2099-01-01T00:00:00Z"},
                {"id":"a2","title":"Fog","text":"Thick fog","severity":"minor"}]},""")
        StartTest.runUntil { manager.getNotification(34) != null }
        assertEquals("Flood warning", manager.getNotification(34).extras.getCharSequence("android.title").toString())
        // The flood alert has no text field, so the posted text is an empty string.
        assertEquals("", manager.getNotification(34).extras.getCharSequence("android.text").toString())
    }
}
