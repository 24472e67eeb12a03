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
    /** Found eggs and the welcome survive the saved state; the owner hears each find. */
    @Test
    fun foundEggsAndWelcomeSurviveTheSavedState() {
        val model = EggHuntModel(null)
        var changes = 0
        model.onChange.add { changes++ }
        model.getEgg(3).isFound = true
        model.setWelcomeSeen(true)
        assertEquals(2, changes)
        assertEquals(15, model.findMissingEggsCount())

        val map = LinkedHashMap<String, JsonElement>()
        model.writeJson(map)
        val restored = EggHuntModel(JsonUtils.stringify(JsonObject(map)))
        assertTrue(restored.getEgg(3).isFound)
        assertTrue(restored.isWelcomeSeen)
        assertEquals(15, restored.findMissingEggsCount())
        assertEquals(0, restored.findNextMissingEgg("any")?.id)
    }
}
