/*
 * Runs the whole app under Robolectric to check that the daily temperature check posts its
 * notification. Weather answers are injected through StartInput before the device goes online. The
 * test then polls the shadow NotificationManager until notification 33 appears and reads the title
 * and text extras.
 */
package app.measure

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.background.AppHost
import time.TimeUtils
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.notification.StartInput

/**
 * The daily temperature check that the host schedules: once the device is online, it loads the home's weather, whose
 * forecast is 13 degrees warmer tomorrow (8 is the threshold), and posts the warming notification.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TemperatureLeapStartTest {
    @Test
    fun aWarmerTomorrowIsPosted() {
        // Called first, before the app is prepared and the main activity is built.
        StartInput.workInProcess()
        StartTest.prepare()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished }
        // The clock is fixed so the first forecast interval starts now and the second one starts
        // one day later.
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T08:00:00Z"))
        StartInput.weather("gn:2640729", "current", """"temperature":{"value":7},"sky":{"clouds":{"value":"overcast"}}""")
        // Tomorrow's 20 against today's 7 is the 13 degree rise that the check compares with its
        // threshold.
        StartInput.weather("gn:2640729", "forecast", """"intervals":{"interval":[
            {"start":"2026-12-15T08:00:00Z","end":"2026-12-16T08:00:00Z","temperature":{"value":7}},
            {"start":"2026-12-16T08:00:00Z","end":"2026-12-16T09:00:00Z","temperature":{"value":20}}]}""")
        // Going online comes after both weather answers are in place, so the load that follows
        // reads them.
        StartInput.online()
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Posting happens later than this line, so the test runs the app until notification 33
        // exists instead of reading it at once.
        StartTest.runUntil { manager.getNotification(33) != null }
        val leap = manager.getNotification(33).extras
        assertEquals("Warming expected tomorrow", leap.getCharSequence("android.title").toString())
        // The text takes tomorrow's 20 and the home's name, Oxford.
        assertEquals("About 20°C Oxford", leap.getCharSequence("android.text").toString())
    }
}
