/*
 * Checks that the egg-hunt model's progress survives a save and reload. Marking egg 3 found and
 * setting the welcome flag each fire onChange, and only the find also fires onEggFound. The map
 * that writeJson fills is stringified and passed to the constructor, which rebuilds the same found
 * egg and welcome flag. restart then counts every egg as missing again.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.json.JsonUtils

@RunWith(RobolectricTestRunner::class)
class EggHuntModelTest {
    /** Found eggs and the welcome survive the saved state; the owner hears each find; a restart hides all again. */
    @Test
    fun foundEggsAndWelcomeSurviveTheSavedState() {
        val model = EggHuntModel(null)
        var changes = 0
        model.onChange.add { changes++ }
        var finds = 0
        model.onEggFound.add { finds++ }
        model.getEgg(3).isFound = true
        model.setWelcomeSeen(true)
        // Two changes come from two calls (the egg and the welcome flag), but only the egg is a
        // find.
        assertEquals(2, changes)
        assertEquals(1, finds)
        assertEquals(15, model.findMissingEggsCount())

        val map = LinkedHashMap<String, JsonElement>()
        model.writeJson(map)
        val restored = EggHuntModel(JsonUtils.stringify(JsonObject(map)))
        assertTrue(restored.getEgg(3).isFound)
        assertTrue(restored.isWelcomeSeen)
        assertEquals(15, restored.findMissingEggsCount())
        // The next missing egg depends on the landscape id passed in: an unknown id gives egg 0,
        // while this one gives egg 15.
        assertEquals(0, restored.findNextMissingEgg("any")?.id)
        assertEquals(15, restored.findNextMissingEgg("com.yowindow.ocean")?.id)
        restored.restart()
        assertEquals(EggHuntModel.EGG_COUNT, restored.findMissingEggsCount())
    }
}
