package actor.actions

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor

class EnterTarget(private val target: ArenaTarget) : ScriptArenaActor("enter_target") {

    override fun doRun() {
        // The target is applied before its provided script runs.
        target.applyTo(getArenaActor())
        (target.getProvided() as ScriptArenaActor?)?.apply {
            this.setFlags(this@EnterTarget.getFlags())
            this@EnterTarget.runChild(this)
        }
        startActivity()
    }
}
