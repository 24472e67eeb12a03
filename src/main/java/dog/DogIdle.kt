package dog

import app.physics2.RunScriptCommand
import village.dog.behavior.DogBaseActivity

/** The dog idles (the village's winter track): its idle loop, [mode] kept (no file shows another than 0). */
class DogIdle(private val mode: Int) : DogBaseActivity() {
    override fun doStart() {
        add(RunScriptCommand(DogIdleBehavior()))
        startActivity()
    }
}
