package actor.actions

import app.physics2.Command

/**
 * The stick play's stick step (StickPlayBehavior queues StickAction(false) around grandpa's
 * throws). What the flag switches is shown nowhere: the command finishes at once.
 */
class StickAction(private val flag: Boolean) : Command() {
    override fun start() {
        finish()
    }

    override fun getName(): String = "stick($flag)"
}
