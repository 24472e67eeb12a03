package interaction

import app.arena.ScriptArenaActor
import app.physics2.Command

/**
 * A script that plays its part of a two-actor interaction (RouteToNodeAction turns it with
 * [InteractionTurn]). Nothing in the tree extends it yet; plainest form: the turn faces [direction]
 * at once.
 */
abstract class InteractionActor(id: String) : ScriptArenaActor(id) {
    inner class InteractionTurn(private val direction: Int) : Command() {
        override fun start() {
            super.start()
            actor.direction = direction
            finish()
        }

        override fun getName(): String = "interactionTurn"
    }
}
