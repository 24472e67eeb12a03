/*
 * Body-side command that hands one command to the head script.
 */
package app.cattle

import app.physics2.Command
import app.physics2.WaitForClientCommand

class HeadCommand(private val headCommand: Command) : Command() {
    override fun onStart() {
        super.onStart()
        cattle.head.add(headCommand)

        cattle.head.subScript?.takeIf { it.suspendRequested }?.requestStop()

        // The body's script waits on the head command while this command itself ends at once.
        script.add(WaitForClientCommand(headCommand))

        finish()
    }

    val cattle: Cattle
        get() = actor as Cattle

    override fun getName() = "head_command"
}
