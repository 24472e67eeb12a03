/*
 * Checks the weather a user picks by id: the condition it sets, its save and load through JSON,
 * and its expiry. Expiry is measured against the pinned TimeUtils clock, which is reset to 0 after
 * the test.
 */
package app.weather3

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class WeatherCacheTest {
    @After
    fun resetClock() = TimeUtils.setCurrentTime(0L)

    @Test
    fun userWeatherSetsTheSkyAndExpiresAfterItsAge() {
        val now = TimeUtils.parseTime("2026-12-14T12:00:00Z")
        TimeUtils.setCurrentTime(now)
        val cache = WeatherCache()
        // With no weather set, the cache already counts as expired.
        assertTrue("nothing observed yet", cache.isExpired())
        cache.setWeatherId("thunderstorm")
        assertTrue(WeatherCache.matches("thunderstorm", cache.condition))
        // A thunderstorm also matches rain.
        assertTrue(WeatherCache.matches("rain", cache.condition))
        assertEquals("overcast", cache.condition.sky.clouds.textValue())

        // Saved and read back, as the weather cache keeps it in user_weather.json.
        val restored = WeatherCache()
        // toJson followed by loadJson carries over both the id and the condition.
        restored.loadJson(cache.toJson())
        assertEquals("thunderstorm", restored.weatherId)
        assertTrue(WeatherCache.matches("thunderstorm", restored.condition))

        // 15 minutes by default, the boundary included.
        TimeUtils.setCurrentTime(now + 900_000L)
        assertFalse(restored.isExpired())
        TimeUtils.setCurrentTime(now + 900_001L)
        assertTrue(restored.isExpired())
    }
}
