/*
 * Checks that WeatherCache ages its records on the app's clock from TimeUtils, not the device's.
 * The clock is set two days behind the device and a current-weather record is stamped with that
 * clock's now. The cache's scheduled validation then runs by idling the main looper, and the
 * record must still be found afterwards. The clock is shared, so @After resets it.
 */
package weather

import android.os.Looper
import app.store.CoreModel
import app.util.AppContextHolder
import app.weather3.WeatherRequest
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class WeatherCachePurgeTest {
    @After
    fun resetClock() = TimeUtils.setCurrentTime(0L)

    @Test
    fun aRecordIsAgedOnTheAppsClock() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        // The app's clock (the server's time) is two days behind the device's.
        TimeUtils.setCurrentTime(System.currentTimeMillis() - 2 * TimeUtils.DAY)
        val cache = WeatherCache(Files.createTempDirectory("weather").toString())
        val request = WeatherRequest("gn:2643743", "current", "metar")
        // true lets this call create the record; the later call passes false and is expected to
        // find the existing one.
        checkNotNull(cache.getOrCreateRecord(request, true)).setDownloadTimeMillis(TimeUtils.now())
        cache.scheduleValidate()
        // Validation is only scheduled, and idling the main looper runs it before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        // Downloaded just now, the current weather is kept for a day.
        assertNotNull(cache.getOrCreateRecord(request, false))
    }
}
