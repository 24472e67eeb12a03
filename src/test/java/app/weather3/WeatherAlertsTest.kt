package app.weather3

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class WeatherAlertsTest {
    /** A stored alert whose expiry can't be read stays, and the expired ones around it are still pruned. */
    @Test
    fun anUnreadableExpiryLeavesTheOtherAlertsPruned() {
        val alerts = WeatherAlerts()
        alerts.loadJson(Json.parseToJsonElement("""{"alerts":[{"id":"a","expires":"soon"},
            {"id":"b","expires":"2020-01-01T00:00:00Z"},{"id":"c","expires":"2999-01-01T00:00:00Z"}]}"""))
        alerts.flushChanges()
        assertEquals(setOf("a", "c"), alerts.getAlerts().keys)
    }
}
