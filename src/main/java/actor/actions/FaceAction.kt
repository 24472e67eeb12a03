package actor.actions

import app.physics2.Command

/**
 * CommandGo's closing pose, facing front or side. Plainest form (no pose rule is shown): the choice
 * is held and the command ends at once.
 */
class FaceAction : Command() {
    private var useFront = false
    private var useSide = false

    fun setUseFront(b: Boolean) {
        useFront = b
    }

    fun setUseSide(b: Boolean) {
        useSide = b
    }

    override fun start() {
        super.start()
        finish()
    }

    override fun getName(): String = "face"
}
