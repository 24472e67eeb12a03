package app.physics2

import app.arena.ScriptArenaActor
import script2.Script

class RunScriptCommand(newScript: Script, private val onFinish: ((Script) -> Unit)? = null) : Command() {

    private val script: Script = newScript

    override fun onStart() {
        // The script is owned by this command's owner and runs on the actor; its finish ends this
        // command.
        script.setOwner(this.owner)
        script.onFinishSignal.add(::onScriptFinish)
        actor.start(script)
    }

    override fun dispose() {
        // The listener is detached first so stopping the script here doesn't re-enter dispose
        // through onScriptFinish.
        script.onFinishSignal.remove(::onScriptFinish)
        if (script.isRunning) {
            // Background actors stop the script; others abort it.
            if (actor.isBackground) script.stopScript()
            else script.abortScript()
        }
        super.dispose()
    }

    override fun describe() = label

    private val label = "runScript, script=${(script as? ScriptArenaActor)?.scriptId ?: script}"

    override fun onStop() {
        super.onStop()
        if (!script.isSilentMode) {
            script.abort()
        }
    }

    private fun onScriptFinish(finishedScript: Script) {
        onFinish?.invoke(script)
        dispose()
    }
}
