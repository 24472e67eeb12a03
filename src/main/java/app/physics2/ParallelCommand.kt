/*
 * Starts every child on this script and updates the unfinished ones together until all are done.
 */
package app.physics2

class ParallelCommand(private vararg val commands: Command):Command() {
    override fun start() {
        for(c in commands) {
            c.script = script
            c.start()
        }
    }

    override fun update(delta: Float) {
        var finished = true
        commands.forEach {
            // Read before the child's update, so the group finishes one update after its last
            // child.
            finished = finished && it.finished
            if(!it.finished)
                it.update(delta)
        }

        if(finished)
            finish()
    }
    override fun getName(): String {
        return name
    }

    private val name = "Parallel"

}
