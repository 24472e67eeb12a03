package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.Signal
import util.json.JsonUtils

/**
 * The egg hunt: sixteen eggs hidden in the landscapes, which of them were found and whether the
 * welcome was seen. [json] is the state that [writeJson] wrote before (null: a new hunt).
 * [onChange] fires on every change of that state, so its owner can save it; [onEggFound] when an egg
 * is found, [onEnabledChange] when the hunt is switched on or off.
 */
class EggHuntModel(json: String?) {
    val onChange = Signal()
    val onEggFound = Signal()
    val onEnabledChange = Signal()
    var isEnabled = false
        set(value) {
            if (field == value) return
            field = value
            onEnabledChange.dispatch()
        }
    var isWelcomeSeen = false
        private set
    private val eggs = Array(EGG_COUNT) { Egg(it, LANDSCAPES[it] ?: "") }

    init {
        if (json != null) {
            val state = JsonUtils.parse(json)
            isWelcomeSeen = JsonUtils.getBoolean(state, "welcomeSeen", false)
            JsonUtils.getArray(state, "found")?.forEach { eggs.getOrNull(it.jsonPrimitive.int)?.isFound = true }
        }
        for (egg in eggs) {
            egg.onChange.add {
                onChange.dispatch()
                if (egg.isFound) onEggFound.dispatch()
            }
        }
    }

    fun getEgg(index: Int): Egg = eggs[index]

    fun findMissingEggsCount(): Int = eggs.count { !it.isFound }

    /** A missing egg of the landscape [landscapeId] first, else any missing egg; null when all are found. */
    fun findNextMissingEgg(landscapeId: String?): Egg? =
        eggs.firstOrNull { !it.isFound && it.landscapeId == landscapeId } ?: eggs.firstOrNull { !it.isFound }

    /** A new hunt: every egg is hidden again (the welcome stays seen). */
    fun restart() {
        eggs.forEach { it.isFound = false }
    }

    fun setWelcomeSeen(value: Boolean) {
        if (isWelcomeSeen == value) return
        isWelcomeSeen = value
        onChange.dispatch()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.setBoolean(map, "welcomeSeen", isWelcomeSeen)
        map["found"] = JsonArray(eggs.filter { it.isFound }.map { JsonPrimitive(it.id) })
    }

    companion object {
        /** The welcome asks to find 16 eggs. */
        const val EGG_COUNT = 16

        /**
         * The landscapes of the eggs that their parts place: the Airport's ground (`EggHuntZone`, 0 and 1) and beacon
         * (`EggHuntBeacon`, 3), the Ocean's (`OceanEggPart`, 15).
         */
        private val LANDSCAPES = mapOf(0 to "com.yowindow.airport", 1 to "com.yowindow.airport", 3 to "com.yowindow.airport", 15 to "com.yowindow.ocean")
    }
}
