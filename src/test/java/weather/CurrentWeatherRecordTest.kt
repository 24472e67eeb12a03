/*
 * Checks that a CurrentWeatherRecord filled from a server response keeps its weather and alert
 * report through toJson and readJson into an empty record. The original and the restored record go
 * through the same assertions, so any field lost in the round trip fails the loop.
 */
package weather

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrentWeatherRecordTest {
    @Test
    fun currentWeatherAndItsAlertsSurviveTheCacheFile() {
        val response = Json.parseToJsonElement("""{
            "weather":{"temperature":{"value":-2},"sky":{"clouds":{"value":"clear"}},"provider":{"id":"metar"}},
            "alertReport":{"header":{"source":"NWS"},"alerts":[{"id":"a1","severity":"severe",
              "expires":"2999-01-01T00:00:00Z","areas":["North","South"]},{"id":"a2","expires":"2000-01-01T00:00:00Z"}]}}""").jsonObject
        // The restored record is built with empty ids, yet its first alert still carries this
        // location id, so the id travels in the JSON.
        val record = CurrentWeatherRecord("gn:5128581", "current", "metar")
        record.readAlertReport(response["alertReport"]!!.jsonObject)
        record.readWeather(response["weather"]!!.jsonObject)

        val restored = CurrentWeatherRecord("", "", "")
        restored.readJson(record.toJson())
        for (r in listOf(record, restored)) {
            assertTrue(r.hasWeather)
            assertEquals(-2f, r.weather.temperature.value, 0f)
            assertEquals("clear", r.weather.sky.clouds.textValue())
            assertEquals("metar", r.weather.providerId)
            val report = r.alertReport!!
            assertEquals("NWS", report.header.source)
            assertEquals(listOf("a1", "a2"), report.alerts.map { it.id })
            // The areas array comes back as a list in its given order.
            assertEquals(listOf("North", "South"), report.alerts[0].areaList.areas.toList())
            // a1 expires far in the future and a2 long ago, so only a2 counts as expired.
            assertFalse(report.alerts[0].isExpired)
            assertTrue(report.alerts[1].isExpired)
        }
        assertEquals("gn:5128581", restored.alertReport!!.alerts[0].locationId)
    }
}
