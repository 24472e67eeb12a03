/*
 * Waits for another command to finish; disposes at once if it already has, otherwise on the first
 * event it emits.
 */
package app.physics2

class WaitForClientCommand(private val client: Command) : Command() {
    override fun onStart() {
        if (client.finished) {
            dispose()
            return
        }
        client.events.addOnce { dispose() }
        super.onStart()
    }

    override fun getName() = label

    private val label = "wait"

}
