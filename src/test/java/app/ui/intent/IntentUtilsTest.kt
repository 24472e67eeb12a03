/*
 * Checks that a map of String, Boolean, Int and Double values goes into a Bundle and comes back
 * equal, and that a Long throws an Error. It also checks that a missing required string throws
 * IllegalStateException, and that a broadcast PendingIntent gets FLAG_IMMUTABLE added to the
 * caller's flags.
 */
package app.ui.intent

import android.app.PendingIntent
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentUtilsTest {
    @Test
    fun mapsGoIntoBundlesAndBack() {
        // The values come back with their own types, so Int 3 and Double 1.5 stay distinct in the
        // equality below.
        val bundle = toBundle(mapOf("name" to "x", "on" to true, "n" to 3, "d" to 1.5))
        assertEquals(mapOf<String, Any>("name" to "x", "on" to true, "n" to 3, "d" to 1.5), bundle.toMap())
        assertEquals("x", bundle.getRequiredString("name"))
        // A value type that a Bundle is not given here fails instead of being dropped.
        assertThrows(Error::class.java) { toBundle(mapOf("l" to 1L)) }
        assertThrows(IllegalStateException::class.java) { bundle.getRequiredString("missing") }
    }

    @Test
    fun pendingIntentsAreImmutableFromApi31() {
        val context = RuntimeEnvironment.getApplication()
        val pending = PendingIntentFactory.getBroadcastIntent(context, 7, Intent("a"), PendingIntent.FLAG_UPDATE_CURRENT)
        val flags = shadowOf(pending).flags
        // Each flag is tested by its bit, so the caller's FLAG_UPDATE_CURRENT must survive next to
        // the added immutable bit.
        assertTrue(flags and PendingIntent.FLAG_IMMUTABLE != 0)
        assertTrue(flags and PendingIntent.FLAG_UPDATE_CURRENT != 0)
    }
}
