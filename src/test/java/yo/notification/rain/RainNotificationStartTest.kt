package yo.notification.rain

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.background.AppHost
import time.TimeUtils
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.notification.StartInput

/**
 * The morning rain check of a fixed home: its alarm goes off, the workers load the weather and find rain in the
 * morning's forecast, the umbrella reminder is posted and the next check set.
 */
@RunWith(SunSandboxRunner::class)
@Config(application = YoWindowApplication::class)
class RainNotificationStartTest {
    @Test
    fun theMorningAlarmPostsTheRainNotification() {
        StartInput.workInProcess()
        StartInput.online()
        StartTest.prepare()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished }
        // 8 o'clock at Oxford, chosen as home; the last check was yesterday
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T08:00:00Z"))
        YoModel.locationManager.changeFixedHomeId("gn:2640729")
        YoModel.locationManager.dispatch()
        AppOptions.rainCheckTime = System.currentTimeMillis() - TimeUtils.DAY
        StartInput.weather("gn:2640729", "current", """"temperature":{"value":7},"sky":{"clouds":{"value":"overcast"}}""")
        StartInput.weather("gn:2640729", "forecast", """"intervals":{"interval":[
            {"start":"2026-12-15T08:00:00Z","end":"2026-12-15T10:00:00Z","temperature":{"value":7},
             "sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain","intensity":"light","probability":0.8}}},
            {"start":"2026-12-15T10:00:00Z","end":"2026-12-16T00:00:00Z","temperature":{"value":8},"sky":{"clouds":{"value":"overcast"}}}]}""")

        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(app, CheckAlarmReceiver::class.java))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        StartTest.runUntil { manager.getNotification(32) != null }
        val rain = manager.getNotification(32).extras
        assertEquals("Rain expected", rain.getCharSequence("android.title").toString())
        assertEquals("Chance 80%. Oxford", rain.getCharSequence("android.text").toString())
        // and the next morning's check is set on the alarm
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name })
    }
}
