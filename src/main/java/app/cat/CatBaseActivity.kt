package app.cat

import app.random.RandomUtil
import report.ErrorReporter
import animal.AnimalWalkScript as ScriptActivity
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random
import script2.Script

abstract class CatBaseActivity(id: String) : ScriptActivity(id) {
    private var fadeTimeLeft = 0f
    private var fadeBaseZ = 0f

    /** Requests go out at once: the scripts read the answer straight after dispatch. */
    protected val eventDelay = 0

    val cat
        get() = actor as CatActor

    /** The cat's activity proper begins (the chill and milk scripts override it); when that is, is shown nowhere: nothing calls it. */
    protected open fun onPlay() {
    }

    override fun onFinish() {
        super.onFinish()
        arenaActor.spineObject.onPostUpdate.dispatch(null)
    }

    init {
        // Cat scripts run at double speed.
        timeScale = 2f
    }

    override fun onEnter() {
        super.onEnter()
        subscribeEvents()

        // Each cat gets a default scale in [0.9, 1.1).
        arenaActor.defaultScale = Random.nextFloat() * 0.2f + 0.9f
    }

    override fun onTick(elapsedMs: Long) {
        super.onTick(elapsedMs)
        onLateUpdate()
        val dt = elapsedMs * 0.001f

        // Only reports an out-of-range position; the cat is not moved back.
        if (abs(actor.worldX) > 3000f) {
            ErrorReporter.run {
                put("cat.worldX", actor.worldX)
                log("Cat.x more than expected")
            }
        }

        // ease worldZ towards fadeBaseZ while the fade time lasts
        if (fadeTimeLeft > 0f) {
            fadeTimeLeft -= dt
            // The blend factor falls with dt, e.g. at 16 ms exp(-0.032) is about 0.97, so each
            // frame moves worldZ about 3% of the way.
            actor.worldZ = RandomUtil.lerp(fadeBaseZ, actor.worldZ, exp(-dt * 2f))
        }
    }

    /**
     * Turn clips blend in 0.1 s; these two scene endings cut with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn")
            return 0.1f
        if (cur == "run/0" && next == "run/turn")
            return 0.1f

        if (cur.startsWith("idle/") && next == "walk/start")
            return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/"))
            return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/"))
            return 0.25f
        if (cur.startsWith("idle/") && next == "walk/0")
            return 0.25f

        if (cur == "scene/grandma_pet/end")
            return 0f
        if (cur == "grandpa/fisher/fishing_busted")
            return 0f

        return super.getTransitionTime(cur, next)
    }

    // what the cat's wander, roof, tree and pet scripts call on their base
    @JvmName("catOf")
    fun getCat(): CatActor = cat

    /** The script runs on [cat] (the wander script is made for the arena's cat). */
    fun setCat(cat: CatActor) = setActor(cat)

    /** The landscape's stage as a script sees it: its camera is the view, refreshed by a new frame. */
    val stage: StageView
        get() = StageView()

    inner class StageView {
        val root: StageView
            get() = this
        val camera: StageView
            get() = this

        fun refresh() = arenaActor.getContext().renderer.requestFrame()
    }

    /** The cat's skeleton (the tree's slot holds it while the cat hangs there). */
    val catSpineObject: rs.lib.mp.spine.SpineObject
        get() = arenaActor.spineObject

    /** The cat's village. */
    fun getVillage(): app.village.VillageArena = villageArena

    /** The cat's village, as the roof scene names it. */
    val arena: app.village.VillageArena
        get() = villageArena

    /** The script's actor, as the wander script names it. */
    fun getX2(): app.arena.ArenaActor = arenaActor

    @JvmName("currentLevelIdOf")
    fun getCurrentLevelId(): app.arena.ArenaLayout.BaseId = currentLevelId

    @JvmName("villageLevelMapOf")
    fun getVillageLevelMap(): app.scene.walk.VillageMap = villageLevelMap

    @JvmName("flagsOf")
    fun getFlags(): Int = flags

    /** Whether the script logs its steps (as [isLogging]). */
    val logging: Boolean
        get() = isLogging

    /** The animation the cat ended on (its body track's). */
    fun getEndAnimation(): String = arenaActor.trackNames[0]

    /** The landscape the cat is in (its context: the locale's region). */
    fun getHost(): app.landscape4.LandscapeView2 = arenaActor.getLandscape()

    /** The village's walk graph. */
    fun getNavigation(): geometry.NavGraph = villageArena.navGraph

    /** A target to walk to: an exit to another level ahead of the cat ([pickTurnLevel]), none when no level is reachable. */
    fun findWalkTarget(): app.arena.ArenaTarget? = pickTurnLevel()

    /** The cat hangs in another actor's skeleton (grandma's lap): it is not drawn by itself. */
    fun isAttachedToPet(): Boolean = !arenaActor.isVisible

    /** Ends the script at once (a stop asked for is done). */
    fun stop2() = finish()

    // the demo scenes' steps (CatBirdHuntDemo, CatSnowMeowDemo, CatTestScene)
    /** Called as the script starts, before the cat's skeleton is there (a demo queues its first play). */
    protected open fun onLoad() {
    }

    /** Called once the cat's skeleton is there and the script begins (a demo places the cat). */
    protected open fun onReady() {
    }

    override fun onStart() {
        onLoad()
        super.onStart()
    }

    override fun doStart() {
        super.doStart()
        onReady()
    }

    /** The cat drops the pose it was in before a demo places it. */
    fun prepareCat() = cat.resetPose()

    /** The cat faces [direction]. */
    fun setFacing(direction: Int) {
        arenaActor.direction = direction
    }

    /** The cat's animation player. */
    fun getSpine(): app.arena.AnimationAction = actions

    /** The cat's motion (its inertia mode). */
    fun getMotionController(): app.physics2.ActorPhysics = scriptCommands

    /** The level the cat walks on. */
    fun getGround(): app.arena.ArenaLayout = arenaActor.getLevel()

    fun delay(ms: Long) = addDelay(ms)

    /** Called when the script runs out of commands (its turn to choose what the cat does next). */
    protected open fun onIdle() {
    }

    /** Called when the script runs out of commands, after [onIdle]. */
    protected open fun onUpdate() {
    }

    /** Called on each tick after the script's commands have moved on. */
    protected open fun onLateUpdate() {
    }

    /** Subscribes the script to the arena's events when it begins. */
    protected open fun subscribeEvents() {
    }

    /** Takes the script's event subscriptions off when it ends. */
    protected open fun attachListeners() {
    }

    /**
     * Called when a walk the script queued ([enqueueCommand]) ended with the cat off the screen;
     * true when the script has taken care of what comes next.
     */
    protected open fun onStepFinished(): Boolean = false

    /** How the script answers a request to the cat ([resolveActivity]); PASS by default. */
    protected open fun acceptActivity(activityId: String): app.arena.InputResult = app.arena.InputResult.PASS

    override fun resolveActivity(activityId: String): app.arena.InputResult = acceptActivity(activityId)

    override fun onThink() {
        onIdle()
        onUpdate()
    }

    override fun onExit() {
        super.onExit()
        attachListeners()
    }

    /** A walk the script queued ended with the cat off the screen: the script may take it from there ([onStepFinished]). */
    override fun onQueuedScriptEnd(script: Script) {
        if (script is animal.GoTargetScript && !script.isCancelled && arenaActor.isOffViewportX()) onStepFinished()
    }
}
