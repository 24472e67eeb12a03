package dog

import app.physics2.RunScriptCommand
import village.dog.behavior.DogBaseActivity
import village.dog.behavior.DogIdleActivity

/** The dog's own behaviour (the village's summer track lets the dog go on with it): its idle activity. */
class DogBehavior : DogBaseActivity() {
    override fun doStart() {
        add(RunScriptCommand(DogIdleActivity()))
        startActivity()
    }
}
