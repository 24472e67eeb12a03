package village.stork

import app.physics2.ActionRequest

/**
 * A stork lands on or takes off from the nest ([animName]: "fly_in", "fly_out"): the stork's
 * animation is drawn from its spot by the nest and plays once, then the script goes on.
 */
class NestFlyScript(private val nest: NestActor, animName: String) : ActionRequest(animName) {
    override fun getName(): String = "nestFly($animName)"
}
