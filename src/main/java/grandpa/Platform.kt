package grandpa

import app.arena.ScriptArenaActor

/**
 * The script GrandpaActor.pickMostFrequentAction gives when the chickens' most common state is not
 * 25. What it plays is shown nowhere: it finishes at once.
 */
class Platform : ScriptArenaActor("grandpa_platform") {
    override fun doStart() {
        startActivity()
    }
}
