/*
 * Sets the given attachment on a slot of the actor's spine object, then finishes immediately.
 */
package actor.actions

import app.physics2.Command

class SetAttachmentAction(
        private val slot: String,
        private val attachment: String
) : Command() {

    override fun getName(): String = "SetAttachment"

    override fun start() {
        actor.spineObject.setAttachment(slot, attachment);
        finish()
    }
}
