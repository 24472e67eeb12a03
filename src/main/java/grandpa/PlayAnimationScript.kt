package grandpa

import app.arena.ScriptArenaActor

/**
 * Plays one animation on its actor, then ends (GrandpaActor.playAnimation, e.g. VillageScene's "banner2").
 */
class PlayAnimationScript(private val animation: String) : ScriptArenaActor(animation) {
    override fun doStart() {
        addPlay(animation)
        startActivity()
    }
}
