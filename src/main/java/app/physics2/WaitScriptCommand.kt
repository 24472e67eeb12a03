/*
 * Waits for a script to finish. It disposes at once if the script is null or not running,
 * otherwise on the script's finish signal, and it detaches that listener on dispose.
 */
package app.physics2

import script2.Script

class WaitScriptCommand(private val client: Script?) : Command() {
    override fun onStart() {
        if (client == null || !client.isRunning) {
            dispose()
        }
        else {
            client.onFinishSignal.add(::onClientFinish)
            super.onStart()
        }

    }

    override fun getName() = label

    override fun dispose() {
        super.dispose()
        if (this.client != null) {
            client.onFinishSignal.remove(::onClientFinish)
        }
    }

    private val label = "waitScript"

    private fun onClientFinish(finishedScript: Script) {
        dispose()
    }

}
