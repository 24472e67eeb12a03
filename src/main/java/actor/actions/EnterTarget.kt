/*
 * Applies the target to the arena actor. If the target provides a ScriptArenaActor, that script
 * inherits these flags and is queued as a RunScriptCommand before activity starts.
 */
package actor.actions

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.physics2.RunScriptCommand

class EnterTarget(private val target: ArenaTarget) : ScriptArenaActor("enter_target") {

    override fun doStart() {
        target.applyTo(arenaActor)
        (target.getProvided() as ScriptArenaActor?)?.apply {
            this.flags = this@EnterTarget.flags
            this@EnterTarget.add(RunScriptCommand(this))
        }
        startActivity()
    }
}
