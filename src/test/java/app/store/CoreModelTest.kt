/*
 * Checks what CoreModel.start sets going. The location manager starts, and the user weather file
 * written beforehand is read into WeatherManager. The weather task event gains a listener, and the
 * first launch version is recorded as the current app version.
 */
package app.store

import app.util.AppContextHolder
import app.weather3.WeatherManager
import config.FeatureFlags
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.core.options.AppOptions

@RunWith(RobolectricTestRunner::class)
class CoreModelTest {
    /**
     * Stops the refresh timer and clears the weather alerts left by start(), so later tests begin
     * without them.
     */
    @After
    fun tearDown() {
        CoreModel.locationManager.refreshTimer.stop()
        WeatherManager.clearAlerts()
    }

    @Test
    fun startStartsTheLocationAndWeatherManagers() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // The user weather file is written before start() so that the weather manager finds it
        // when it loads.
        val userWeather = File(WeatherManager.weatherDir, "user_weather.json")
        userWeather.parentFile!!.mkdirs()
        userWeather.writeText("""{"weatherId":"thunderstorm"}""")

        CoreModel.start()

        assertTrue(CoreModel.locationManager.isStarted())
        assertEquals("thunderstorm", WeatherManager.userWeather.weatherId)
        assertTrue(WeatherManager.taskFinishedEvent.hasListeners)
        assertEquals(FeatureFlags.getAppVersion(), AppOptions.getFirstLaunchVersion())
    }
}
