package app.physics2

/**
 * Finishes when client finishes; an already finished client ends it immediately.
 */
class WaitForClientCommand(private val client: Command) : Command() {
    override fun onStart() {
        if (client.isDone) dispose()
        client.onFinishSignal.addOnce { dispose() }
        super.onStart()
    }

    override fun describe() = label

    private val label = "wait"

}
