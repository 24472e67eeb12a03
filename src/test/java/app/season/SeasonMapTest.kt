package app.season

import app.location.Location2
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class SeasonMapTest {
    private fun seasonAt(latitude: Double, month: Int, day: Int): String {
        // A location the server sends without a season map gets the default one of its hemisphere.
        val json = buildJsonObject {
            put("id", JsonPrimitive("1"))
            put("name", JsonPrimitive("n"))
            put("path", JsonPrimitive("c/r/1"))
            put("latitude", JsonPrimitive(latitude))
            put("longitude", JsonPrimitive(10.0))
        }
        val map = checkNotNull(Location2(json).seasonMap)
        return map.items[map.getSeasonIndex(TimeUtils.makeTime(2026, month, day))].seasonId
    }

    @Test
    fun defaultMapsGiveTheSeasonByLatitudeAndDate() {
        assertEquals("winter", seasonAt(55.0, 1, 15))
        assertEquals("spring", seasonAt(55.0, 3, 10))
        assertEquals("summer", seasonAt(55.0, 7, 1))
        assertEquals("autumn", seasonAt(55.0, 10, 20))
        assertEquals("winter", seasonAt(55.0, 12, 31))
        assertEquals("summer", seasonAt(-34.0, 1, 15))
        assertEquals("winter", seasonAt(-34.0, 7, 1))
    }

    @Test
    fun aParsedListIsReadAfreshAndItsLastSeasonEndsWhereTheFirstBegins() {
        val map = SeasonMap("3.1:spring/6.1:summer/9.1:autumn/12.1:winter")
        val december = TimeUtils.makeTime(2026, 12, 15)
        assertEquals("winter", map.getSeasonAt(december).first.seasonId)
        // the same day looked up in a new list of two seasons
        map.parse("3.1:summer/9.1:winter")
        assertEquals("winter", map.getSeasonAt(december).first.seasonId)
        // a trailing empty item is skipped: the winter still runs from September 1 to March 1
        map.parse("3.1:summer/9.1:winter/")
        assertEquals(91f / 181, map.getSeasonAt(TimeUtils.makeTime(2026, 12, 1)).second, 0.001f)
    }

    @Test
    fun theNeighbourWhoseStartIsNearerIsTaken() {
        val map = SeasonMap("3.1:spring/6.1:summer/9.30:autumn/12.1:winter")
        // June 25 is 116 days after March 1 and 97 days before September 30
        assertEquals("autumn", map.getItemAt(1, TimeUtils.makeTime(2026, 6, 25))?.seasonId)
    }
}
