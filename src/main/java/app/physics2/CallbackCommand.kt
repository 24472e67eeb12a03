/*
 * Runs a one-off callback with the owning script when started, then disposes itself at once.
 */
package app.physics2

import app.arena.ScriptArenaActor

class CallbackCommand(private val callback: (ScriptArenaActor) -> Unit) : Command() {
    override fun onStart() {
        callback(script)
        dispose()
    }

    override fun getName() = label

    private val label = "callback"
}
