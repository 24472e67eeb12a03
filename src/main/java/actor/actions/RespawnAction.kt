package actor.actions

import app.physics2.Command

/**
 * Brings the script's actor back into play where its script places it when it begins (a bug that
 * flew off the screen comes in again from an edge: [app.arena.ScriptArenaActor.respawn]).
 */
class RespawnAction : Command() {
    override fun start() {
        script.respawn()
        finish()
    }

    override fun getName(): String = "respawn"
}
