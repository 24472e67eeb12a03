package actor.actions

import app.physics2.Command
import app.geometry.Vec3

/**
 * Waits until the actor's turn is over: its body track plays no rotation or transition piece
 * ("rotation/...", "..._to_..."). With [setStopAtEnd] the actor stops where its route ended first,
 * so the turn pieces that follow don't play while the body still moves.
 */
class AwaitTurnAction : Command() {
    private var stopAtEnd = false

    fun setStopAtEnd(value: Boolean) {
        stopAtEnd = value
    }

    override fun start() {
        super.start()
        if (stopAtEnd) script.scriptCommands.velocity = Vec3(0f)
    }

    override fun update(delta: Float) {
        val name = actor.getTrackEntries()[0]?.takeIf { !it.isComplete }?.animationName
        if (name == null || !(name.startsWith("rotation") || name.contains("_to_"))) finish()
    }

    override fun getName(): String = "awaitTurn(stopAtEnd=$stopAtEnd)"
}
