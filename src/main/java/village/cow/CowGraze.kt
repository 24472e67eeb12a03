package village.cow

import animal.CowActivityBase
import app.animation.LegPair
import village.sprite.ActorSettings

class CowGraze : CowActivityBase("cow_graze") {

    init {
        // Much smaller step than the cow's own 60, so grazing moves only slightly.
        stepSize = 0.02f
    }

    override fun doFinish() {
        // Clears the override set in doStart so the usual walk animation comes back.
        getSpineActor().setAnimationOverride(null)
    }

    override fun doStart() {
        getSpineActor().setAnimationOverride(ActorSettings().also {
            it.setLabel("graze/walk")
            it.scale = 0.26f
            it.setLeftAnchor(LegPair(62.47f * getSpineActor().getScreenScale()))
            it.setRightAnchor(LegPair(132.0f * getSpineActor().getScreenScale(), 68.0f * getSpineActor().getScreenScale()))
        })
    }

    /**
     * Grazing only gives way when the parent wander activity starts a UFO abduction; otherwise the
     * interrupt is refused.
     */
    override fun tryInterrupt(): Boolean {
        val wander = getParentScript() as? CowWanderActivity
        if (wander != null && wander.tryUfoAbduction()) {
            finish()
            return true
        }
        return false
    }

    companion object {
    }
}
