package grandpa

import app.animation.SpineActor
import app.mood.MoodCalculator
import app.physics2.Command
import app.umbrella.Umbrella
import grandma.GrandmaActor
import village.AnimationActions

abstract class GrandpaBase(id: String) : AnimationActions(id) {
    val grandpa: GrandpaActor
        get() = (this.actor as GrandpaActor)

    protected val grandpaController: MoodCalculator
        get() = grandpa.mood

    protected val umbrella: Umbrella
        get() = villageArena.umbrella

    protected fun playUmbrellaAnimation() {
        this.umbrella.playAnimation("animation")
    }

    override fun onLeave() {
        // Callbacks are replaced with no-ops so the shared umbrella and grandma cannot call back
        // into a finished action.
        super.onLeave()
        // Replace the callbacks with no-ops
        this.umbrella.setCallback { }
        this.headTarget.setCallback { }
    }

    private val headTarget: GrandmaActor
        get() = villageArena.grandma

    override fun onFinish() {
        super.onFinish()
        // The umbrella is hidden once the action finishes.
        umbrella.isVisible = false
    }

    public override fun getTransitionTime(cur: String, next: String): Float {
        // Ending the umbrella to the left snaps with no blend.
        if (next == "umbrella/end_left") {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }

    public override fun isWalkAnimAllowed(baseAnim: String): Boolean {
        // Base animations whose name contains home are never played from here; home moves are
        // handled as their own actions.
        if (baseAnim.contains("home")) {
            return false
        }
        return super.isWalkAnimAllowed(baseAnim)
    }

    inner class StretchAction : Command() {
        private val animName = "stretch"

        public override fun start() {
            this.actor.isVisible = true
            this@GrandpaBase.actions.playAnimation(0, this.animName, false)
        }

        public override fun update(f: Float) {
            advanceTrack(0, f)
        }

        /**
         * The pose is reset after the stretch so later actions start neutral.
         */
        public override fun finish() {
            super.finish()
            this@GrandpaBase.grandpa.resetPose()
        }

        public override fun getName(): String {
            return this.animName
        }
    }

    companion object {
        private val headAnimNames =
            arrayOf("head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back")
    }

    init {
        // Inertia is turned off so animation-driven moves stop without sliding.
        this.scriptCommands.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }
}
