package app.location

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationTimeZoneTest {
    /** The location info's time zone in the app's own form ("9:00", as the demo Tokyo's), as the server sends it. */
    @Test
    fun theTimeZoneIsReadInItsHoursAndMinutesForm() {
        val tokyo = LocationInfo.fromJson("""{"server":{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850144/1850147","latitude":"35.61","longitude":"139.58","e_time_zone":"9:00"}}""")!!
        assertEquals(9f, tokyo.getTimeZone(), 0f)
        val kabul = LocationInfo.fromJson("""{"server":{"id":"gn:1138958","name":"Kabul","path":"1149361/1138958","latitude":"34.5","longitude":"69.2","e_time_zone":"4:30"}}""")!!
        assertEquals(4.5f, kabul.getTimeZone(), 0f)
    }
}
