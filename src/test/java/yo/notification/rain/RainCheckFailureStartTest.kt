package yo.notification.rain

import android.app.AlarmManager
import android.content.Intent
import app.background.AppHost
import app.weather3.WeatherManager
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.notification.StartInput

/** The morning rain check of a fixed home whose weather download fails (no server is reached): the next check is set. */
@RunWith(SunSandboxRunner::class)
@Config(application = YoWindowApplication::class)
class RainCheckFailureStartTest {
    @Test
    fun aFailedRainCheckSetsTheNextCheck() {
        // the device's network reaches no server: no name resolves
        System.setProperty("jdk.net.hosts.file", File.createTempFile("hosts", "").path)
        StartInput.workInProcess()
        StartInput.online()
        StartTest.prepare()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished }
        // 8 o'clock at Oxford, chosen as home; the last check was yesterday; no weather cached
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T08:00:00Z"))
        StartInput.location("""{"id":"gn:2640729","name":"Oxford","path":"2635167/6269131/2640729","latitude":"51.75","longitude":"-1.26","e_time_zone":"00:00"}""")
        YoModel.locationManager.changeFixedHomeId("gn:2640729")
        YoModel.locationManager.dispatch()
        AppOptions.rainCheckTime = System.currentTimeMillis() - TimeUtils.DAY
        val app = RuntimeEnvironment.getApplication()
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        fun checks() = shadowOf(alarmManager).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }
        // the loads of the home's weather that the home change starts have failed; a minute later the check's alarm goes off
        val settled = System.currentTimeMillis() + 2000
        StartTest.runUntil { System.currentTimeMillis() > settled && WeatherManager.findTask("gn:2640729", "current", null, false) == null }
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T08:01:00Z"))
        checks().forEach { alarmManager.cancel(it.operation) }
        app.sendBroadcast(Intent(app, CheckAlarmReceiver::class.java))
        // the check's download fails, and the next check is set on the alarm
        StartTest.runUntil { checks().isNotEmpty() }
        assertTrue(checks().isNotEmpty())
    }
}
