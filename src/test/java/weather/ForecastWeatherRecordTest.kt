/*
 * Tests that ForecastWeatherRecord parses a forecast into linked interval objects that survive a
 * toJson and readJson round trip. It also tests that freshness and expiry are judged against the
 * app clock set through TimeUtils. Freshness is measured from the successful download time using
 * expireAgeSec plus a margin. A forecast's expiry uses a fixed keep time. The second test moves
 * the shared clock, so @After puts it back to zero.
 */
package weather

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class ForecastWeatherRecordTest {
    private val forecast = """{"updateTime":{"value":"2026-12-14T09:00:00Z"},"intervals":{"interval":[
        {"start":"2026-12-14T09:00:00Z","end":"2026-12-14T10:00:00Z","temperature":{"value":3.5},
         "sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain","intensity":"light"}}},
        {"start":"2026-12-14T10:00:00Z","end":"2026-12-14T11:00:00Z","temperature":{"value":4}}]}}"""

    @After
    fun resetClock() = TimeUtils.setCurrentTime(0L)

    @Test
    fun forecastIsParsedAndSurvivesTheCacheFile() {
        val record = ForecastWeatherRecord("gn:2643743", "forecast", "yrno")
        record.readForecast(Json.parseToJsonElement(forecast).jsonObject)
        record.hasWeather = true
        record.setSuccessfulDownloadTimeMillis(TimeUtils.now())

        // The cache writes the record as JSON and reads it back when the app starts again.
        val restored = ForecastWeatherRecord("", "", "yrno")
        // Only the provider is given to the restored record; the request and location ids checked
        // below must come from the JSON.
        restored.readJson(record.toJson())
        for (r in listOf(record, restored)) {
            val periods = r.getIntervals()
            assertEquals(2, periods.size)
            assertEquals(TimeUtils.parseTime("2026-12-14T09:00:00Z"), periods[0].startMs)
            // An interval spans start to end in milliseconds, 3,600,000 for one hour.
            assertEquals(3600000L, periods[0].endMs - periods[0].startMs)
            assertEquals(3.5f, periods[0].weather.temperature.value, 0f)
            assertTrue(periods[0].weather.sky.precipitation.isRain())
            // Intervals are chained, each one's next being the interval after it.
            assertEquals(periods[1], periods[0].next)
            assertEquals(TimeUtils.parseTime("2026-12-14T09:00:00Z"), r.getUpdateTime())
        }
        assertEquals("forecast", restored.getRequestId())
        assertEquals("gn:2643743", restored.getLocationId())
    }

    @Test
    fun recordIsFreshForItsMaxAgeAndExpiresByRequestType() {
        val now = TimeUtils.parseTime("2026-12-14T12:00:00Z")
        // The clock is pinned, so ages below are exact offsets from this instant.
        TimeUtils.setCurrentTime(now)
        val record = ForecastWeatherRecord("gn:2643743", "forecast", "yrno")
        assertFalse("never downloaded", record.isUpdated())
        record.expireAgeSec = 600
        // The server's max age gets 65 s of margin: 600 s ago is fresh, 666 s ago is not.
        record.setSuccessfulDownloadTimeMillis(now - 600_000L)
        assertTrue(record.isUpdated())
        // 666 s is one second past the 600 + 65 = 665 s limit.
        record.setSuccessfulDownloadTimeMillis(now - 666_000L)
        assertFalse(record.isUpdated())
        // A forecast is kept for 8 hours before it counts as expired.
        assertFalse(record.isExpired())
        // One millisecond past 8 × 3,600,000 = 28,800,000 ms makes the record expired.
        record.setSuccessfulDownloadTimeMillis(now - 8 * 3600_000L - 1)
        assertTrue(record.isExpired())
    }
}
