/*
 * Checks AlertFormatter.formatDayLength at the June solstice for two locations. The helper adds a
 * location to LocationRepository and selects it. It then builds a ModelChangeSet whose moment is
 * local noon in the given time zone, formats the day length and disposes the model and the
 * selector. Its finally block removes the location even when a call throws.
 */
package app.moment

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class AlertFormatterTest {
    private fun dayLengthAtTheJuneSolstice(id: String, name: String, path: String, latitude: String, longitude: String, timeZone: Float): String {
        val location = LocationSelector(LocationManager2(), "test")
        val info = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"$id","name":"$name","path":"$path","latitude":"$latitude","longitude":"$longitude"}}"""))
        LocationRepository.add(info)
        try {
            // Selection completes only once the main looper is idled, so the model is built after
            // idle.
            location.selectLocation(info.id) {}
            shadowOf(Looper.getMainLooper()).idle()
            val model = ModelChangeSet(location, "test")
            // The zone is set before the local time, so noon is taken in that zone.
            model.moment.setTimeZone(timeZone)
            // makeTime gives the start of the day; 12 steps of 3,600,000 ms move the moment to
            // noon.
            model.moment.setLocalTime(TimeUtils.makeTime(2020, 6, 21) + 12 * 3_600_000L)
            // The text is the sun's time up as hours:minutes: London's 21:21 minus 04:43 is 16:38,
            // and a sun that never sets gives 24:00.
            val text = AlertFormatter.formatDayLength(model)
            model.dispose()
            location.dispose()
            return text
        } finally {
            LocationRepository.remove(info)
        }
    }

    @Test
    fun dayLengthIsTheSunsTimeUpThatDay() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // London, BST: sunrise 04:43, sunset 21:21.
        assertEquals("16:38", dayLengthAtTheJuneSolstice("2643743", "London", "UK/London", "51.5", "0.0", 1f))
        // Tromso: the sun does not set (polar day).
        assertEquals("24:00", dayLengthAtTheJuneSolstice("3133880", "Tromso", "NO/Tromso", "69.65", "18.96", 2f))
    }
}
