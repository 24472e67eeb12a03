/*
 * Exercises LocationRepository with infos built from server JSON by info(), which can also add a
 * city id. The tests cover lookup by bare or prefixed id, the batching of change events, and the
 * rule that a district can be added only after its city. The repository is process wide, so each
 * test removes or clears what it added.
 */
package app.location

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import report.ErrorReporter
import rs.core.event.DeltaEvent
import util.json.JsonUtils

@RunWith(RobolectricTestRunner::class)
class LocationRepositoryTest {
    private fun info(id: String, city: String? = null): LocationInfo {
        // With no city, the JSON simply has no city key.
        val cityPart = if (city == null) "" else ""","city":"$city""""
        val json = """{"server":{"id":"$id","name":"N$id","path":"2017370/R/N$id",""" +
            """"latitude":"55.7","longitude":"37.6"$cityPart}}"""
        return checkNotNull(LocationInfo.fromJson(json))
    }

    @Test
    fun infosAreKeptByBareIdAndFoundByEitherForm() {
        val moscow = info("524901")
        // The bare server id 524901 becomes the info id gn:524901.
        assertEquals("gn:524901", moscow.id)
        LocationRepository.add(moscow)
        assertSame(moscow, LocationRepository.findById("gn:524901"))
        assertSame(moscow, LocationRepository.findById("524901"))
        assertEquals(true, LocationRepository.ids.contains("gn:524901"))
        LocationRepository.remove(moscow)
        assertNull(LocationRepository.findById("gn:524901"))
    }

    @Test
    fun changesOfSeveralInfosGoOutAsOneEvent() {
        val a = info("1")
        val b = info("2")
        LocationRepository.add(a)
        LocationRepository.add(b)
        val events = ArrayList<DeltaEvent>()
        // The listener is attached after both adds, so only the changes made through apply() are
        // counted.
        LocationRepository.getChangeEvents().addListener { events.add(it) }
        a.setLandscapeId("com.a")
        a.apply()
        b.setSeasonId("winter")
        b.apply()
        // Both apply calls run before the looper does, and draining it once yields a single event
        // with the deltas in order a, b.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.size)
        val deltas = (events[0].delta as LocationRepository.InfoDeltas).infoDeltas
        assertEquals(listOf("gn:1", "gn:2"), deltas.map { it.id })
        LocationRepository.clearAll()
    }

    @Test
    fun aDistrictNeedsItsCityFirst() {
        val district = info("20", city = "10")
        try {
            LocationRepository.add(district)
            throw AssertionError("a district without its city was added")
        } catch (e: IllegalStateException) {
            assertEquals("cityInfo missing", e.message)
            // Before throwing, the repository puts the missing city's prefixed id into the error
            // reporter's context under cityId.
            assertEquals("gn:10", ErrorReporter.context()["cityId"])
            ErrorReporter.report(e)
        }
        // Once city gn:10 is present, the same district is accepted.
        LocationRepository.add(info("10"))
        LocationRepository.add(district)
        assertSame(district, LocationRepository.findById("gn:20"))
        LocationRepository.clearAll()
    }
}
