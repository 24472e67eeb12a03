package actor.actions

import app.physics2.Command

class SetAttachmentAction(
        private val slot: String,
        private val attachment: String
) : Command() {

    override fun getName(): String = "SetAttachment"

    /**
     * Completes right away after setting the attachment.
     */
    override fun start() {
        getActor().arenaActor.skeleton.setAttachment(slot, attachment);
        finish()
    }
}
