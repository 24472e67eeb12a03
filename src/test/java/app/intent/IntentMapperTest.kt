/*
 * Checks how ActivityResult.applyIntent takes data, MIME type and extras from an intent. An intent
 * without them is asserted to clear the data and the older extras, while a null intent leaves the
 * extras as they were.
 */
package app.intent

import android.content.Intent
import android.net.Uri
import app.data.Bundle2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.ActivityResult

@RunWith(RobolectricTestRunner::class)
class IntentMapperTest {
    @Test
    fun intentDataAndExtrasReplaceTheResultsOwn() {
        val result = ActivityResult(3, 10)
        val intent = Intent().setDataAndType(Uri.parse("content://photos/1"), "image/jpeg").putExtra("station_id", "s1")
        result.applyIntent(intent)
        assertEquals("content://photos/1", result.data)
        assertEquals("image/jpeg", result.mimeType)
        assertEquals("s1", result.extras.getString("station_id"))
        // An intent without extras clears the older ones.
        result.applyIntent(Intent())
        assertNull(result.data)
        assertNull(result.extras.getString("station_id"))
        // Extras are set directly to a Bundle2 holding one key, to show that a null intent keeps
        // them.
        val unchanged = ActivityResult(4, 10).apply { extras = Bundle2(mapOf("k" to "v")) }
        // applyIntent returns the result, so the extras can be read in the same expression.
        assertEquals("v", unchanged.applyIntent(null).extras.getString("k"))
    }
}
