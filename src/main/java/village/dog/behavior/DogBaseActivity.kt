package village.dog.behavior

import app.arena.ScriptArenaActor as ActorActivity
import app.animation.AnimationData
import app.arena.ArenaLayout
import app.geometry.Vec2
import app.physics2.Command
import kotlin.math.exp
import kotlin.math.min

abstract class DogBaseActivity(id: String = "dog") : ActorActivity(id) {
    init {
        scriptCommands.speedScale = 2f
    }

    private var slideTimer = 0f
    private var targetZ = 0f
    private var offsetVector = Vec2(0f)

    val dog: Dog
        get() = actor as Dog

    /**
     * The dt step is counted in seconds and capped at 0.1, so one long frame cannot make the slide
     * jump.
     */
    override fun onTick(dt: Long) {
        super.onTick(dt)
        val s = min(0.001f * dt, 0.1f)
        if (slideTimer > 0) {
            slideTimer -= s
            // Each step moves worldZ toward targetZ by a factor of exp(-3s); at the 0.1 cap about
            // 26% of the gap closes per step.
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp((-s * 3)).toFloat()
        }
    }

    /**
     * Returns false for every pair of bases, so this activity never switches between them.
     */
    fun allowTransition(from: ArenaLayout.BaseId, to: ArenaLayout.BaseId): Boolean {
        return false
    }

    /**
     * The first matching rule wins, so the specific pairs must stay above the broad prefix rules;
     * for example "idle/seat" to "jump/default" must come before the generic idle-to-jump rule.
     * Entrance script animations never blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) return 0f
        val T = 0.25f
        if (cur == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
        if (cur == "walk/default" && next.startsWith("walk/turn")) return 0.05f
        if (cur == "run/default" && next == "run/turn") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") return 0f
        if (cur == "run/start" && next == "run/default") return 0.2f
        if (cur == "run/default" && next == "run/end") return T
        if (cur == "run/end" && next == "walk/stay") return T
        if (cur == "run/default" && next == "walk/default") return T
        if (cur == "walk/default" && next.startsWith("walk/stay")) return 0.3f
        if (cur == "walk/stay" && next.startsWith("walk/default")) return 0.6f
        if (cur == "idle/tracks/head_stick_up" && next == "walk/default") return 0.1f
        if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") return 0.2f
        if (next == "jump/default_head_stick") return 0.3f
        if (cur == "idle/seat" && next == "jump/default") return 0.5f
        if (cur.startsWith("idle/") && next == "jump/default") return 0.3f
        if (cur.startsWith("idle/") && next == "run/start") return 0.3f
        if (cur.startsWith("idle/") && next == "walk/default") return 0.7f
        if (cur == "jump/default" && next == "run/end") return 0.2f
        if (next.startsWith("walk/tracks/")) return 0.35f
        if (next.startsWith("idle/tracks/head_stick")) return 0f
        if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) return 0.5f
        return super.getTransitionTime(cur, next)
    }

    inner class AllowHeadAction(private val allowHead: Boolean) : Command() {
        override fun start() {
            dog.setHeadEnabled(allowHead)
            finish()
        }

        override fun getName(): String = "allowHead($allowHead)"
    }

    inner class PlayAnimationAction(private val animationName: String) : Command() {
        override fun start() {
            // Only the petting animations clear the track before they start.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                this@DogBaseActivity.actions.clearTracks()
            }
            actor.isVisible = true
            this@DogBaseActivity.actions.setAnimation(0, AnimationData(animationName, false))
        }

        override fun update(dt: Float) {
            // Track 0 is advanced by hand each frame because the animation is only set here, never
            // advanced elsewhere.
            advanceTrack(0, dt)
        }

        override fun getName(): String = "action"
    }

    companion object
}
