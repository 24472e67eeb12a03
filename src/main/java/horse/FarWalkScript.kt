package horse

import app.arena.ScriptArenaActor

/** The village horse's far walk (the village's winter track): it walks on; its [walkMode] ("far_walk") is kept, the walks' ways shown nowhere. */
class FarWalkScript : ScriptArenaActor("horse_far_walk") {
    private var walkMode: String? = null

    fun setWalkMode(value: String) {
        walkMode = value
    }

    override fun doStart() {
        addLoop("walk")
    }
}
