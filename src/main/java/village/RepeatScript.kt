package village

import app.physics2.Command

/**
 * The dog's idle repeat step (DogIdleBehavior). What it repeats is shown nowhere, so it finishes as
 * soon as it starts.
 */
class RepeatScript : Command() {
    override fun getName(): String = "RepeatScript"

    override fun onStart() {
        finish()
    }
}
