package man

import galvira.SpawnBehavior
import man.script.Man
import man.script.ManScript

/**
 * Stand-in: brings a man out at one of the street's spawn points (a gate). How he steps out (the
 * gate's [side], 1 or 2, and his walk from it) is shown nowhere: the script hands him to the spawn
 * point (its own spawnMan handler) and ends; with auto-dispose on it is disposed then.
 */
class ManSpawnScript(man: Man, val location: SpawnBehavior, val side: Int) : ManScript(man) {
    private var autoDispose = false

    fun setAutoDispose(value: Boolean) {
        autoDispose = value
    }

    override fun onStart() {
        location.spawnMan(man)
        finish()
        if (autoDispose) dispose()
    }
}
