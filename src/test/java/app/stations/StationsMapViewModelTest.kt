/*
 * Checks StationsMapViewModel.parseStation on JSON station objects. A pws entry drops its prefix
 * from the display name, falls back to the metar provider when none is given, and starts unloaded.
 * A metar entry keeps its stated provider, counts as loaded and carries its id as extra.
 */
package app.stations

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StationsMapViewModelTest {
    /**
     * parseStation takes a JsonObject, so the text is parsed to a JSON element first.
     */
    private fun parse(json: String) = StationsMapViewModel.parseStation(Json.parseToJsonElement(json).jsonObject)

    @Test
    fun parsedStationsTakeTheMetarFallbackAndPwsStartsUnloaded() {
        val pws = parse("""{"id":"PWS_KSEA1","name":"PWS_KSEA1","type":"pws","latitude":47.6,"longitude":-122.3}""")
        assertEquals("KSEA1", pws.nameString)
        assertEquals("metar", pws.providerId)
        assertFalse(pws.isLoaded)
        // The short id equals the display name, so it is not repeated as the extra.
        assertNull(pws.extra)
        assertEquals(47.6, pws.latitude, 1e-9)

        // This entry has a name that differs from its id, so the id KJFK survives as the extra,
        // unlike the pws case above.
        val metar = parse("""{"id":"KJFK","name":"Kennedy","type":"metar","provider":"aeris"}""")
        assertEquals("aeris", metar.providerId)
        assertTrue(metar.isLoaded)
        assertEquals("KJFK", metar.extra)
    }
}
