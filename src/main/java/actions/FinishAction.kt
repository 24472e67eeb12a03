package actions

import app.physics2.Command

/** The last command of a script's queue: it ends the script that runs it (a paired scene's closing step). */
class FinishAction : Command() {
    override fun start() {
        finish()
        script.finish()
    }

    override fun getName(): String = "finish"
}
