package app.physics2

import script2.Script

class WaitScriptCommand(private val script: Script?) : Command() {
    override fun onStart() {
        // A null or not running script ends the wait immediately instead of waiting for a finish
        // that won't come.
        if (script == null || !script.isRunning) {
            dispose()
        }
        else {
            script.onFinishSignal.add(::onClientFinish)
            super.onStart()
        }

    }

    override fun describe() = label

    override fun dispose() {
        super.dispose()
        if (this.script != null) {
            // The listener is detached from signal, while it was added to onFinishSignal in
            // onStart.
            script.signal?.remove(::onClientFinish)
        }
    }

    private val label = "waitScript"

    private fun onClientFinish(finishedScript: Script) {
        dispose()
    }

}
