package actor.actions

import app.physics2.Command

/**
 * CommandGo's first step off a given leg. Plainest form (no start-step rule is shown): the leg is
 * held and the command ends at once.
 */
class StepStartAction : Command() {
    private var leg = 0

    fun setLeg(leg: Int) {
        this.leg = leg
    }

    override fun start() {
        super.start()
        finish()
    }

    override fun getName(): String = "stepStart"
}
