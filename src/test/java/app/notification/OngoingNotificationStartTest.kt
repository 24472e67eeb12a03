package app.notification

import android.app.NotificationManager
import android.widget.FrameLayout
import android.widget.TextView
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

/** The ongoing temperature notification: the host posts it under its id once it has loaded, and it shows the temperature once the weather arrives. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OngoingNotificationStartTest {
    @Test
    fun theHostPostsTheOngoingNotification() {
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true) // a returning user: the onboarding was seen
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        StartTest.runUntil { manager.getNotification(OngoingNotificationController.notificationId) != null }
        assertEquals(1, manager.allNotifications.count { it.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0 })

        fun temperature() = manager.getNotification(OngoingNotificationController.notificationId).contentView
            .apply(app, FrameLayout(app)).findViewById<TextView>(yo.app.R.id.temperature).text.toString()
        StartInput.weather("gn:2640729", "current", """"temperature":{"value":7.5},"sky":{"clouds":{"value":"overcast"}}""")
        StartTest.runUntil { temperature() == "8°" }
        assertEquals("8°", temperature())
    }
}
