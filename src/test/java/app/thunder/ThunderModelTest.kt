/*
 * Checks that replacing ThunderModel's bolt presets with a shorter array, while its next slot lies
 * past the new end, still lets bolts go on from the first slot.
 */
package app.thunder

import android.os.Looper
import app.util.AppContextHolder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.event.ChangeListener

@RunWith(RobolectricTestRunner::class)
class ThunderModelTest {
    @Test
    fun shorterPresetsGoOnFromTheirFirstSlot() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val context = testContext()
        val thunder = context.thunder
        var starts = 0
        thunder.boltStartEvent.add(ChangeListener { _ -> starts++ })
        context.setPlay(true)
        // Two slots and one frame move the model to its second slot before the presets shrink to
        // one.
        thunder.setPresets(arrayOf(ThunderModel.BoltSlot(), ThunderModel.BoltSlot()))
        thunder.onFrame(null)
        // the second slot is next when the presets are replaced by one slot
        thunder.setPresets(arrayOf(ThunderModel.BoltSlot()))
        // The two starts are counted over that first frame and the following second of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(2, starts)
        thunder.dispose()
    }
}
