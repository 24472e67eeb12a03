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

    // the dog scenes' base hooks (DiggingScene, RunAcrossScene, RunInScene, SitToStandScene, SittingScene)
    /** The Java scenes' form of the constructor with its default id. */
    constructor(id: String?, mask: Int, marker: Any?) : this(id ?: "dog")

    /** The scene's next steps, asked each time its queue has run dry (its delays are drawn anew each time). */
    protected open fun onPrepare() {
    }

    override fun onThink() {
        onPrepare()
    }

    /** The scene ends once what it has queued has run. */
    fun launch() = startActivity()

    /** The queued steps that follow wait [ms] first. */
    fun setDelay(ms: Long) = addDelay(ms)

    /** The dog back in its setup pose. */
    fun resetState() = actor.resetState()

    /** The scene's phase (2 as it runs); nothing shown reads it: kept only. */
    var phase = 0

    /** The dog's container (its arena's actors'). */
    fun getContainer(): rs.lib.mp.pixi.DisplayObjectContainer = actor.getContainer()

    /** The dog's motion (its inertia mode). */
    fun getMotion(): app.physics2.ActorPhysics = scriptCommands

    /** The level the dog walks on. */
    fun getLevel(): app.arena.ArenaLayout = actor.getLevel()

    fun setPose(pose: animal.CatPose) {
        dog.pose = pose
    }

    /** The activity's steps, queued once as it starts (DigBoneActivity). */
    protected open fun buildSequence() {
    }

    override fun doStart() {
        buildSequence()
    }

    fun setStance(pose: animal.CatPose) = setPose(pose)

    /** The arena's running states (a sticky event of the type, as grandpa's "music_play"). */
    fun getFlags(): Flags = Flags()

    inner class Flags {
        fun has(type: String): Boolean = eventBus.hasEventOfType(type)
    }

    companion object
}
