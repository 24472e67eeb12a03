package app.location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationIdHolderTest {
    /** A read checks its thread before it sets the id: on the app's thread it passes, on another it is refused. */
    @Test
    fun aReadOffTheAppThreadIsRefused() {
        val holder = LocationIdHolder()
        val json = JsonObject(mapOf("locationId" to JsonPrimitive("gn:3161732")))
        assertTrue(holder.readFromJson(json))
        var failure: Throwable? = null
        Thread { failure = runCatching { holder.readFromJson(json) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(failure is IllegalThreadStateException)
    }
}
