package alerts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import util.json.JsonUtils

class AlertReportTest {
    @Test
    fun severityIsTheMostSevereAlertsOne() {
        val json = JsonUtils.parseObject("""{"alerts":[{"id":"a","severity":"minor"},{"id":"b","severity":"severe"},{"id":"c","severity":"moderate"}]}""")
        assertEquals("severe", AlertReport(json, "loc").getSeverity())
        // no alerts: no severity (the alert button then shows its "unknown" state)
        assertNull(AlertReport(JsonUtils.parseObject("""{"alerts":[]}"""), "loc").getSeverity())
    }
}
