package village.stork

import app.arena.ScriptArenaActor
import app.geometry.Vec2

/**
 * The base of the storks' scripts (the mother's visit, the father's stay and flights): a script
 * whose stork first flies in ([setUpFlyIn], when the script begins) and then lives by [onThink].
 */
abstract class AuthorItemSource : ScriptArenaActor("stork") {
    fun getStorkActor(): StorkActor = getActor() as StorkActor

    /** Brings the stork in when the script begins; nothing by default (a stork already there). */
    open fun setUpFlyIn() {
    }

    override fun doStart() {
        super.doStart()
        setUpFlyIn()
    }

    companion object {
        /**
         * How far from its nest spot a stork stands, and how far it turns to face: shown nowhere,
         * so none (README); a stork scales them by its size and mirrors x by its direction.
         */
        val standingOffset = Vec2(0f, 0f)
        val facingOffset = Vec2(0f, 0f)
    }
}
