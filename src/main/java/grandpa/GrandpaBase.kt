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

    @get:JvmName("grandpaControllerOfScene")
    protected val grandpaController: MoodCalculator
        get() = grandpa.mood

    /** The grandpa's controller, as [grandpaController]. */
    fun getGrandpaController(): MoodCalculator = grandpa.mood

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
        private const val BENCH_NODE = 34
        private const val START_NODE = 2
        private val headAnimNames =
            arrayOf("head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back")
    }

    init {
        // Inertia is turned off so animation-driven moves stop without sliding.
        this.scriptCommands.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    // the scene framework of the bench, shaman, woodcutter, sunbathe and snowman scenes
    /** Refills the scene's queue when it runs dry, after [onThink]'s own plans; scenes give their own. */
    protected open fun buildScripts() {
    }

    /** Makes the scene's own props (the shaman's drum, the woodcutter's firewood) when it starts, before [setupScene]. */
    protected open fun createChildren() {
    }

    /** Queues the scene's opening commands when it starts. */
    protected open fun setupScene() {
    }

    override fun onThink() {
        super.onThink()
        buildScripts()
    }

    override fun doStart() {
        super.doStart()
        createChildren()
        setupScene()
    }

    /** The arena the scene plays in (its props, sounds, the way out of the house and the bench). */
    fun getPlatform(): app.village.VillageArena = villageArena

    /** The way home at the scene's end: in through the house door, as the bench scenes go. */
    fun createHomeCommand(): Command = village.NewHomeInCommand()

    fun getVillageActor(): village.VillageActor = human

    fun getArenaSounds(): app.arena.ArenaSounds = arenaActor.sound

    /** The actor the scene plays, as a skeleton actor (its tracks' animations). */
    fun getSpineActor(): app.arena.ArenaActor = arenaActor

    /** The scene's command queue, as the scenes add to it. */
    protected val commandList: app.physics2.CommandProcessor
        get() = processor

    /** The actor walks on its plain gait ("walk") in the moves that follow. */
    protected fun setIdleAnimation() {
        startWalking()
    }

    /** The bench's navigation node (where the bench scenes sit and the chickens are fed). */
    fun getBenchNodeId(): Int = BENCH_NODE

    /** The skeleton moves on with the frame on its own (SpineObject), so a scene's command has nothing more to advance. */
    protected fun updateAnimation(dt: Float) {
    }

    /** The scene's pairing AI: while disabled the scene refills its own queue. */
    fun getAiController(): AiController = aiController

    private val aiController = AiController()

    inner class AiController {
        var isEnabled: Boolean
            get() = aiCallback != null
            set(value) {
                if (!value) extractAI()
            }
    }

    /** The slot the scene's actor starts from (where it walks to before the scene runs); none here. */
    open fun getCharacterView(): app.arena.ArenaTarget? = null

    override fun getStartTarget(): app.arena.ArenaTarget? = getCharacterView()

    private val defaultActions by lazy { app.arena.AnimationAction(this) }

    /** What plays the scene's animations (the woodcutter gives its own). */
    open fun getScript(): app.arena.AnimationAction = defaultActions

    override val actions: app.arena.AnimationAction
        get() = getScript()

    /** The village house (its mode the sunbathing scene resets). */
    val house: house.VillageHouse
        get() = (landscapeView.landscape as app.village.VillageLandscape).house

    /** The node the scenes start from: the house door's (node 2), where the home-out places the actor. */
    fun getStartNode(): Int = START_NODE

    /** The scene's prepare step, before it starts its own commands. */
    protected open fun onPrepare() {
    }

    override fun setUp() {
        super.setUp()
        onPrepare()
    }

    // what the kite scene reads on its script
    /** The actor the scene plays (the kite's and the ropes' actors hang on it). */
    val characterActor: app.arena.ArenaActor
        get() = arenaActor

    /** Metres the actor has walked in the scene (its ground moves at the landscape's scale). */
    var distance = 0f
        private set

    private var lastGround: app.geometry.Vec2? = null

    override fun update(ms: Long) {
        super.update(ms)
        val ground = arenaActor.getWorldPositionXZ()
        lastGround?.let { distance += ground.minus(it).length / landscapeView.getTransition().scaleFactor }
        lastGround = ground
    }

    /** The way home at the scene's end: the actor's home-in. */
    fun createAnimationBuilder(): AnimationBuilder = homeInCommand

}
