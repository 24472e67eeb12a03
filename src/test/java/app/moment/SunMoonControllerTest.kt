/*
 * Checks the sun times and daylight flag that a ModelChangeSet's astro reports for London at the
 * June solstice. The location is added, selected and the looper idled before the model is built.
 * The zone is set to +1 before the local time, and the finally block removes the location.
 */
package app.moment

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class SunMoonControllerTest {
    @Test
    fun sunTimesAreTheLocalSunriseAndSunsetOfTheMomentsDay() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val location = LocationSelector(LocationManager2(), "test")
        val info = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"2643743","name":"London","path":"UK/London","latitude":"51.5","longitude":"0.0"}}"""))
        LocationRepository.add(info)
        try {
            location.selectLocation(info.id) {}
            shadowOf(Looper.getMainLooper()).idle()
            val model = ModelChangeSet(location, "test")
            model.moment.setTimeZone(1f)
            val day = TimeUtils.makeTime(2020, 6, 21)
            // makeTime gives the start of the day; 12 hours of 3,600,000 ms move the moment to
            // noon.
            model.moment.setLocalTime(day + 12 * 3_600_000L)
            // London at the June solstice, BST (+1): sunrise 04:43, sunset 21:21 local time.
            val times = model.astro.sunTimes
            // The offset from the day's start is turned into minutes: 04:43 is 283 minutes,
            // allowed to miss by 3.
            assertEquals(4 * 60 + 43.0, (times.sunrise - day) / 60_000.0, 3.0)
            // 21:21 is 1281 minutes, again within 3.
            assertEquals(21 * 60 + 21.0, (times.sunset - day) / 60_000.0, 3.0)
            // noon is daylight, 01:00 is not
            assertTrue(model.astro.isDaylight)
            // isDaylight follows the current moment, so moving the local time to 01:00 turns it
            // false.
            model.moment.setLocalTime(day + 1 * 3_600_000L)
            assertFalse(model.astro.isDaylight)
            model.dispose()
            location.dispose()
        } finally {
            LocationRepository.remove(info)
        }
    }
}
