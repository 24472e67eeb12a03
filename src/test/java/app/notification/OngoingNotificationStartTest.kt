package app.notification

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.alarm.NotificationOptions
import app.background.AppHost
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import time.TimeUtils
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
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

/**
 * The notification's weather downloads in the background (WorkManager's work, waiting for a connection) end once the
 * remote config turns the job controller off (aggressive background download allowed on this API level, and the
 * controller to stop then).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OngoingNotificationDownloadsStartTest {
    @Test
    fun theRemoteConfigStopsTheWaitingDownloads() {
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val work = { WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("weather_download").get() }
        StartTest.runUntil { work().any { it.state == WorkInfo.State.ENQUEUED } }
        // the remote config's new values come (its stand-in keeps the defaults the app sets)
        val values = ReflectionHelpers.getField<HashMap<String, String>>(FirebaseRemoteConfig.getInstance(), "defaults")
        values["aggressive_background_download_forbidden_since_android_api"] = "100"
        values["disable_job_controller_if_aggressive_background_download_allowed"] = "true"
        YoModel.remoteConfig.onChange.dispatch(Unit)
        StartTest.runUntil { work().all { it.state.isFinished } }
        assertTrue(work().isNotEmpty() && work().all { it.state == WorkInfo.State.CANCELLED })
    }
}

/** Its forecast bar (the big view, once the forecast is switched on) in the evening: the cell of the current hour has the dot, the later ones their times and temperatures. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OngoingForecastBarStartTest {
    @Test
    fun theEveningsHourHasTheDot() {
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished }
        // 18:10 at Tokyo (+9), chosen as home, with its weather; 5 cells fit the bar
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T09:10:00Z"))
        StartInput.location("""{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850144/1850147","latitude":"35.69","longitude":"139.69","e_time_zone":"9:00"}""")
        YoModel.locationManager.changeFixedHomeId("gn:1850147")
        YoModel.locationManager.dispatch()
        // the forecast is switched on in the settings, then the weather and the forecast arrive
        NotificationOptions.isForecastEnabled = true
        StartInput.weather("gn:1850147", "current", """"temperature":{"value":7},"sky":{"clouds":{"value":"overcast"}}""")
        StartInput.weather("gn:1850147", "forecast", """"intervals":{"interval":[
            {"start":"2026-12-14T15:00:00Z","end":"2026-12-15T15:00:00Z","temperature":{"value":5}}]}""")

        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun cells() = runCatching {
            val row = manager.getNotification(OngoingNotificationController.notificationId).bigContentView
                .apply(app, FrameLayout(app)).findViewById<ViewGroup>(yo.app.R.id.timeBar_row)
            (0 until row.childCount).map { i -> listOf(yo.app.R.id.time, yo.app.R.id.t).map { row.getChildAt(i).findViewById<TextView>(it) }
                .joinToString(" ") { if (it.visibility == View.VISIBLE) it.text.toString() else "" }.trim() }
        }.getOrDefault(emptyList())
        // the cells stand at 12, 15, 18, 21 and 24: the two past ones are blank
        val evening = listOf("", "", "\u25CF 7", "21:00 5", "24:00 5")
        StartTest.runUntil { cells() == evening }
        assertEquals(evening, cells())
    }
}

/** Its forecast bar at night: the cell whose span holds the start of rain reads that hour, and a tap on it shows that day's bar. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OngoingForecastBarRainStartTest {
    @Test
    fun theRainsCellReadsItsHourAndItsTapShowsItsDay() {
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished }
        // 3:10 at Tokyo (+9), chosen as home; rain from 9:00 there
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T18:10:00Z"))
        StartInput.location("""{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850144/1850147","latitude":"35.69","longitude":"139.69","e_time_zone":"9:00"}""")
        YoModel.locationManager.changeFixedHomeId("gn:1850147")
        YoModel.locationManager.dispatch()
        NotificationOptions.isForecastEnabled = true
        StartInput.weather("gn:1850147", "current", """"temperature":{"value":7},"sky":{"clouds":{"value":"clear"}}""")
        StartInput.weather("gn:1850147", "forecast", """"intervals":{"interval":[
            {"start":"2026-12-15T00:00:00Z","end":"2026-12-15T12:00:00Z","temperature":{"value":9},"sky":{"clouds":{"value":"clear"}}},
            {"start":"2026-12-15T12:00:00Z","end":"2026-12-16T00:00:00Z","temperature":{"value":7},"sky":{"clouds":{"value":"fair"}}},
            {"start":"2026-12-16T00:00:00Z","end":"2026-12-16T12:00:00Z","temperature":{"value":3},"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain"}}}]}""")

        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun row() = runCatching { manager.getNotification(OngoingNotificationController.notificationId).bigContentView
            .apply(app, FrameLayout(app)).findViewById<ViewGroup>(yo.app.R.id.timeBar_row) }.getOrNull()
        fun time(i: Int) = runCatching { row()!!.getChildAt(i).findViewById<TextView>(yo.app.R.id.time).text.toString() }.getOrDefault("")
        StartTest.runUntil { time(1) == "9:00" }
        assertEquals("9:00", time(1))
        // the tap shows that day's bar (16 December in Tokyo), where the cell of the rain's start reads 9:00 too
        row()!!.getChildAt(1).findViewById<View>(yo.app.R.id.cell).performClick()
        StartTest.runUntil { time(0) == "0:00" && time(1) == "9:00" }
        assertEquals(listOf("0:00", "9:00"), listOf(time(0), time(1)))
    }
}
