package human

import app.arena.ScriptArenaActor
import app.physics2.Command

/**
 * A human's script (CommandGo). Nothing in the tree extends it yet. Plainest form: the animator holds
 * the body state, a state command sets it at once, and a turn faces the direction at once.
 */
abstract class HumanActions(id: String) : ScriptArenaActor(id) {
    val animator = HumanAnimator()

    inner class TurnCommand(private val direction: Int) : Command() {
        override fun start() {
            super.start()
            actor.direction = direction
            finish()
        }

        override fun getName(): String = "turn"
    }
}

class HumanAnimator {
    var state = HumanState.STAND

    fun createStateCommand(target: HumanState): Command = object : Command() {
        override fun start() {
            super.start()
            state = target
            finish()
        }

        override fun getName(): String = "state"
    }
}
