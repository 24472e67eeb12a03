/*
 * Runs a child script as a sub-script of the owning script and disposes when the child finishes,
 * calling onFinish with the child first. Disposing early detaches the finish listener and stops a
 * still-running child: requestStop for background actors, cancel otherwise.
 */
package app.physics2

import app.arena.ScriptArenaActor
import script2.Script

class RunScriptCommand(newScript: Script, private val onFinish: ((Script) -> Unit)? = null) : Command() {

    private val child: Script = newScript

    override fun onStart() {
        child.setOwner(this.script)
        child.onFinishSignal.add(::onScriptFinish)
        script.runSubScript(child)
    }

    override fun dispose() {
        child.onFinishSignal.remove(::onScriptFinish)
        if (child.isRunning) {
            if (actor.isBackground) child.requestStop()
            else child.cancel()
        }
        super.dispose()
    }

    override fun getName() = label

    private val label = "runScript, script=${(child as? ScriptArenaActor)?.scriptId ?: child}"

    override fun onCancel() {
        super.onCancel()
        if (!isSilent) {
            child.cancel()
        }
    }

    private fun onScriptFinish(finishedScript: Script) {
        onFinish?.invoke(child)
        dispose()
    }
}
