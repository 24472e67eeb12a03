package actor.actions

import app.physics2.Command

class SetAttachmentAction(
        private val slot: String,
        private val attachment: String
) : Command() {

    override val label: String
        get() = "SetAttachment"

    /**
     * Completes right away after setting the attachment.
     */
    override fun execute() {
        getActor().arenaActor.skeleton.setAttachment(slot, attachment);
        done()
    }
}
