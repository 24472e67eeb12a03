package app.arena

import app.geometry.Vec2
import app.geometry.Vec3
import app.physics2.ActorPhysics
import app.physics2.CallbackCommand
import app.physics2.DelayAction
import app.physics2.PlayAnimationCommand
import app.physics2.Command
import app.physics2.CommandProcessor
import app.physics2.RunScriptCommand
import rs.core.event.EventDispatcher
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.landscape4.LandscapeView
import script2.Script

/**
 * A script that an arena actor runs; [scriptId] names it. Its [processor] runs the script's
 * commands one after another on each tick; when the queue runs dry the processor asks the
 * script for more through [aiCallback] (a paired scene's AI, see ActorPairController) or [think].
 */
abstract class ScriptArenaActor(val scriptId: String) : Actor2dScript(null) {
    val arenaActor: ArenaActor
        get() = getActor() as ArenaActor

    /** The script's actor, as [arenaActor] (Java sees it as getActor()). */
    var actor: ArenaActor
        @JvmName("actorOfScript") get() = arenaActor
        @JvmName("assignActorOfScript") set(value) {
            setActor(value)
        }

    /** The arena the script's actor lives in. */
    val spineRoot: Arena
        get() = arenaActor.arena

    /** The skeleton of the script's actor. */
    val spineObject: SpineObject
        get() = arenaActor.spineObject

    /** The arena's event bus, where paired scripts post and hear events. */
    val eventBus: EventBus
        @JvmName("eventBusOfScript") get() = spineRoot.eventBus

    /** The arena's event bus, as [eventBus]. */
    fun getEventBus(): EventBus = eventBus

    val processor = CommandProcessor(this)

    /** The actor's motion that commands drive (walk steps, ground force, speed). */
    val scriptCommands = ActorPhysics(this)

    /** Plays the actor's animations for this script. */
    open val actions: AnimationAction by lazy { AnimationAction(this) }

    // what the tractor's ride reads of its script
    /** The container of the arena's actors (a tractor's cart goes in it). */
    val container: DisplayObjectContainer
        @JvmName("actorsContainer") get() = spineRoot.getContainer()

    /** The landscape's render context: its assets' folder and its context (the kite scene, the tractor's weather, the Moroz's sounds); a script holds nothing of it to release. */
    val renderContext = RenderContext()

    inner class RenderContext {
        fun assetsPath(): String = landscapeView.landscape.requireAssetsUrl()

        val context: app.thunder.LandscapeContext
            @JvmName("contextOf") get() = spineRoot.context

        fun getContext(): app.thunder.LandscapeContext = context

        fun release() {
        }
    }

    val landscapeView: LandscapeView
        get() = arenaActor.landscapeView

    val actorSpineObject: SpineObject
        get() = spineObject

    /** The script is running. */
    val isActiveNow: Boolean
        get() = isRunning

    /** The actor's sounds are heard while it is shown. */
    val isAudible: Boolean
        get() = arenaActor.isVisible

    /** The script's own start step, after [onActivate] (the tractor's ride). */
    protected open fun onActivate2() {
    }

    /** Called when the script's actor is shown or hidden while the script runs (the tractor's sound loop). */
    protected open fun onVisibilityChanged(value: Boolean) {
    }

    private val visibilityListener = rs.core.event.ChangeListener<Boolean> { onVisibilityChanged(it) }

    /**
     * Seconds the animation [next] blends in over when it follows [cur] on a track; NaN (here)
     * keeps the skeleton's own blend time. Scripts give their own.
     */
    open fun getTransitionTime(cur: String, next: String): Float = Float.NaN

    /** Speed of animation [name] on track [track]: 1 plays it as made. Scripts give their own. */
    open fun getAnimationSpeed(track: Int, name: String): Float = 1f

    /** Cleared whenever a command is queued. */
    var isPaused = false

    /** While set, the processor calls it instead of [think] to refill the queue. */
    var aiCallback: ((ScriptArenaActor) -> Unit)? = null
        private set

    /** Commands that run in a silent script are marked silent when they start. */
    var isSilentMode = false

    /** The scripts paired with this one (a barrier waits for all of them). */
    val tags = mutableListOf<ScriptArenaActor>()

    var timeScale = 1f

    /** How many times the script may be tried (the village arena's dog tasks set it); read by nothing. */
    var attempts = 0

    /** The script's flags, a bit set its starter hands in (bit 1: the scene starts at once, ...). */
    @get:JvmName("flagBits")
    var flags = 0

    fun hasFlag(flag: Int): Boolean = flags and flag != 0

    /** Where the script is to be run: the actor first goes to it (VillageActor.goThenRun); nothing sets one yet. */
    open var goTarget: ArenaTarget? = null

    /** Shift from navigation coordinates to world x and z. */
    open var offset = Vec2(0f, 0f)

    /** Dispatched when the script ends, like finishEvent. */
    val events: EventDispatcher<Script>
        get() = finishEvent

    var direction2: Int
        get() = arenaActor.direction
        set(value) {
            arenaActor.direction = value
        }

    /** The script can go on with its own commands when a pairing lets it go: it runs and no stop is asked. */
    val releasable: Boolean
        get() = isRunning && !stopping

    /** Sets the AI of the pairing [controller] (an ActorPairController). */
    fun injectAI(controller: Any, ai: (ScriptArenaActor) -> Unit) {
        aiCallback = ai
    }

    /** Removes [ai] if it is the callback now set; true when it was. */
    fun removeAI(ai: (ScriptArenaActor) -> Unit): Boolean {
        if (aiCallback != ai) return false
        aiCallback = null
        return true
    }

    /** The actor walks: its gait becomes "walk". */
    fun startWalking() {
        arenaActor.baseAnimation = "walk"
    }

    /** The actor runs: its gait becomes "run". */
    fun startRunning() {
        arenaActor.baseAnimation = "run"
    }

    /** Queues [cmd] behind the script's other commands. */
    fun add(cmd: Command) = processor.add(cmd)

    fun addCommand(cmd: Command) = processor.add(cmd)

    fun addAction(cmd: Command) = processor.add(cmd)

    fun startRequest(request: Command) = processor.add(request)

    /**
     * How the script answers a request [activityId] made of its actor ("activity_milking", ...):
     * ACCEPT takes it on, REJECT refuses, PASS (here) leaves it to nobody. Scripts give their own.
     */
    open fun resolveActivity(activityId: String): InputResult = InputResult.PASS

    /** A request to the actor, answered by its script (the actors' canHandleRequest). */
    fun handleRequest(request: String): InputResult = resolveActivity(request)

    /** Queues a wait of [ms] milliseconds. */
    fun addDelay(ms: Long) = add(DelayAction(ms))

    /** Queues [callback], called with this script when its turn comes. */
    fun addCallback(callback: (ScriptArenaActor) -> Unit) = add(CallbackCommand(callback))

    /** Queues animation [animName], played once. */
    fun addPlay(name: String) = add(PlayAnimationCommand(name))

    /** The actor drops what its skeleton plays and stands in its setup pose (callers skip it while the actor is hidden). */
    fun resetAnimation() {
        actions.clearTracks()
        arenaActor.spineObject.skeleton.setToSetupPose()
    }

    /** Queues animation [animName], played once (as [addPlay]). */
    fun playAnimation(animName: String) = addPlay(animName)

    /** Queues animation [animName], looped until the command is ended. */
    fun addLoop(animName: String) = add(PlayAnimationCommand(animName, false, true))

    /** Queues [animName] played once (as [addPlay]; the knitting scenes call it so). */
    fun playOnce(animName: String) = addPlay(animName)

    /** Queues [animName] looped (as [addLoop]). */
    fun playLoop(animName: String) = addLoop(animName)

    /** Called when the script starts on its actor. */
    protected open fun onEnter() {
    }

    /** Called when the script ends, before [onDispose]. */
    protected open fun onExit() {
    }

    /** Called last when the script ends. */
    protected open fun onDispose() {
    }

    /** The script's own start step (scenes, gift drops, ...), after [onEnter]. */
    protected open fun doStart() {
    }

    /** The script's own finish step, after [onExit]. */
    protected open fun doFinish() {
    }

    /** The script's set-up step, first when it starts. */
    protected open fun setUp() {
    }

    /** The script's own step each tick ([ms] since the last). */
    protected open fun update(ms: Long) {
    }

    /** Called when the actor's direction was set from its animation ([swapAnimations]: the pose is mirrored); nothing calls it yet. */
    open fun onDirectionSynced(swapAnimations: Boolean) {
    }

    /** The script waits for its actor's skeleton to load before it begins ([onStart]). */
    private var waitingForLoad = false

    /**
     * The script begins at once on an actor whose skeleton is loaded (or that has none); else the
     * skeleton is loaded first (a spawner runs the script of an actor it has just made) and the
     * script's commands wait for it.
     */
    override fun onStart() {
        super.onStart()
        val actor = arenaActor
        waitingForLoad = false
        if (actor.isLoaded || actor.assetName == null && actor.atlasName == null) {
            begin()
        } else {
            waitingForLoad = true
            actor.loadAsync {
                if (isRunning && waitingForLoad) {
                    waitingForLoad = false
                    begin()
                }
            }
        }
    }

    /** The script begins: its actor is placed and set up, then [onEnter], [onActivate] (the scenes' start step) and [doStart]. */
    private fun begin() {
        arenaActor.onVisibleChange.add(visibilityListener)
        respawn()
        if (needsSetup) setUp()
        onEnter()
        onActivate()
        onActivate2()
        doStart()
    }

    override fun onFinish() {
        super.onFinish()
        if (hasActor()) arenaActor.onVisibleChange.remove(visibilityListener)
        onExit()
        onDeactivate()
        doFinish()
        release()
        onRemove()
        onDispose()
    }

    // the flyers' spawn and removal (bugs, butterflies: a spawner's actor is placed when its script begins and goes with it)
    /** Puts the actor where its script begins (a spawner's actor at the screen's edge); as [placeOnSpawn] by default. */
    open fun respawn() {
        placeOnSpawn()
    }

    /** Places the actor when its script begins; nothing by default. */
    protected open fun placeOnSpawn() {
    }

    /** Lets go of what the script holds when it ends (its actor, sounds, carts); nothing by default. */
    protected open fun release() {
    }

    /** Called when the script ends, after [release]; nothing by default. */
    protected open fun onRemove() {
    }

    /** Queues [cmd] (a walk, a fly, a wait) behind the script's other commands. */
    fun runScript(cmd: Command) = add(cmd)

    /** How many times the script is to run (the village's staged shots run theirs once): scripts run once, so it is kept. */
    private var repeatCount = 1

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    /** Set by [startActivity]: the script ends once its queued commands have run. */
    private var ending = false

    /** Lets the script run out: once its queued commands have run, [think] finishes it instead of asking for more. */
    fun startActivity() {
        ending = true
    }

    /** Asks the script for its next commands, unless it skips this turn; a script told to run out ([startActivity]) finishes. */
    open fun think() {
        if (ending) {
            if (canFinish()) finish()
            return
        }
        if (shouldSkipThink()) return
        onThink()
    }

    protected open fun shouldSkipThink(): Boolean = false

    protected open fun onThink() {
    }

    open fun onCommandStart(cmd: Command) {
    }

    override fun onTick(millis: Long) {
        super.onTick(millis)
        if (waitingForLoad) return
        processor.update(millis / 1000f)
        update(millis)
    }

    /** The actor's ground position (x, z) in navigation coordinates. */
    fun getOffsetPosition(): Vec2 = Vec2(arenaActor.worldX - offset.x, arenaActor.worldZ - offset.y)

    /** The ground's height above the level at [pos] (x, z): 0, flat ground (the level's own surface is its depth). */
    @Suppress("UNUSED_PARAMETER")
    fun getSmoothFalloff(pos: Vec2): Float = 0f

    /** The screen point of the ground position [pos] (x, z, navigation coordinates). */
    fun toImageSpace(pos: Vec2): Vec2 = arenaActor.landscapeView.getTransition().toScreenPoint(pos + offset)

    /** The ground position, in navigation coordinates, that shows at screen point [p]. */
    fun toWorldSpace(p: Vec2): Vec3 {
        val world = arenaActor.landscapeView.getTransition().toWorldPoint(p)
        return Vec3(world.x - offset.x, 0f, world.y - offset.y)
    }

    /** The screen point of [p] (x, height, z; navigation coordinates). */
    fun projectToImageSpace(p: Vec3): Vec2 =
        arenaActor.landscapeView.getTransition().projectPoint(Vec3(p.x + offset.x, p.y, p.z + offset.y))

    /** The point at world depth [z] that shows at screen point [p]: x in navigation coordinates, its height as y. */
    fun toWorldSpaceAtZ(p: Vec2, z: Float): Vec3 {
        val t = arenaActor.landscapeView.getTransition()
        return Vec3(t.toWorldX(p.x, z) - offset.x, t.toWorldY(p.y, z), z - offset.y)
    }

    /** Screen offset from ground position [from] to [to] (navigation coordinates). */
    fun getImageDelta(from: Vec2, to: Vec2): Vec2 = toImageSpace(to) - toImageSpace(from)

    /** Compass angle (a 45 degree step) of the screen direction from [from] to [to], as CommandGo takes it. */
    fun directionBetween(from: Vec2, to: Vec2): Int {
        val d = getImageDelta(from, to)
        return CompassHelper.INSTANCE.roundToNearest45(kotlin.math.atan2(d.y, d.x) * 57.29578f)
    }

    /** The pairing this script plays its part of, null for none; set as a property it is only held. */
    @get:JvmName("interaction")
    @set:JvmName("interaction")
    var interaction: ActorPairController? = null

    fun getInteraction(): ActorPairController? = interaction

    /** Hands the script to pairing [value]: the pairing's AI is injected into both scripts once. */
    fun setInteraction(value: ActorPairController?) {
        interaction = value
        if (value != null && !value.isInjected) value.injectAI()
    }

    /** The script takes itself back from a pairing's AI: its own [think] refills its queue again. */
    fun extractAI() {
        aiCallback = null
    }

    // Grandpa/Grandma call it on a script before running it again; what it refreshes is shown nowhere: nothing.
    open fun refresh() {}
    // the grandpa scenes' queued plays
    /** Queues [animName] played once, blended in over the skeleton's own blend time (as [addPlay]). */
    fun addPlayBlended(animName: String) = addPlay(animName)

    // the [onExit] hook called from outside (MoveAction: the walker left the screen)
    fun exit() = onExit()

    // the members ChickenActor2 and CowWanderActivity read on their script
    /** While set (with MpLogger.rd), the script logs its steps (moved up from AnimationActions: the chicken's script reads it too). */
    var isLogging = false

    /** While set, the chicken's script only waits (ChickenActor2.onThink); nothing sets it. */
    var checkActorFlag = false

    /** The actor reached navigation node [node] (ChickenActor2 restarts its walk there); nothing calls it. */
    open fun onDirection(node: Int) {
    }

    /** The activity a go-target script is started for (the cow's and the cat's go-targets set it); kept only, nothing reads it. */
    var startAnimation: String? = null

    // the scene framework the grandpa scenes share
    /** Runs [setUp] when the script starts; scenes that place their actor themselves clear it (BaseScene, CatWanderScript). */
    var needsSetup = true

    /** Asked before a script that runs out ([startActivity]) finishes: false keeps it running, asked again on the next think. */
    open fun canFinish(): Boolean = true

    protected var elapsedMillis = 0L

    /** Seconds the script has run since it started. */
    val elapsedSeconds: Float
        get() = elapsedMillis / 1000f

    override fun onBeforeStart() {
        super.onBeforeStart()
        elapsedMillis = 0L
        approaches.forEach { it.dist = null }
    }

    override fun onElapsed(millis: Long) {
        super.onElapsed(millis)
        elapsedMillis += millis
        checkApproaches()
    }

    /** Watches for the arena actor called [name]: once it comes within [radius] of this script's actor, [dist] holds it and [onApproach] is called. */
    class ApproachData(val name: String, val radius: Float) {
        /** The actor that came near, null while it is away. */
        var dist: ArenaActor? = null
    }

    private val approaches = mutableListOf<ApproachData>()

    fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /** Called when the actor of [data] comes within its radius. */
    protected open fun onApproach(data: ApproachData) {
    }

    private fun checkApproaches() {
        if (approaches.isEmpty()) return
        val me = arenaActor
        for (data in approaches) {
            val other = spineRoot.getContainer().getChildByNameOrNullRecursive(data.name) as? ArenaActor
            val near = other != null && other !== me && other.isVisible &&
                kotlin.math.hypot(other.worldX - me.worldX, other.worldZ - me.worldZ) <= data.radius
            if (!near) {
                data.dist = null
            } else if (data.dist == null) {
                data.dist = other
                onApproach(data)
            }
        }
    }
    // what the walk commands ask of their script (MoveAction)
    /** The navigation node the actor last walked to (-1: none); kept only, nothing reads it. */
    private var lastNode = -1

    fun setNode(node: Int) {
        lastNode = node
    }

    private var customAnimation = false

    /** The walk plays an animation of its own choosing, not the gait's (MoveAction's fallbacks); kept only, nothing reads it. */
    fun setCustomAnimation(value: Boolean) {
        customAnimation = value
    }

    /** Side speed added to a walk, across its heading; nothing sets one: 0. */
    var sideSpeed = 0f

    /** The script lets a walk flip its facing at once instead of turning: off until a DisableTurnsCommand turns the turns off. */
    var isFlipAllowed = false

    fun setTurnsDisabled(value: Boolean) {
        isFlipAllowed = value
    }

    /** The flip animations from [from] to [to] (the full turn first); no script gives any: none, the actor's own flip is used. */
    open fun findFlipAnimations(from: String, to: String): Array<String>? = null

    /** Whether the script can run now; nothing shown waits on it (GrandpaBench, GrandpaArtist answer it). */
    open fun isReadyToRun(): Boolean = true

    // a scene's running state told to the other actors
    /** A sticky event of [type] (a scene's running state, as "fishing": the cats ask hasEventOfType), sent by no actor; it stays until its type is removed. */
    open class ActionScript(type: String) : EventBus.Event(type, null, sticky = true)
    // the gift drops and the greeting queue their plays so
    /** Queues [cmd] and returns at once; the script's later steps (an [addCallback]) run after it. */
    fun runActionAsync(cmd: Command) = add(cmd)
    // the scripts an owner starts itself (HeadCattle, TailCattle: Cattle.onReady starts them)
    /** Whether the script starts by itself; nothing in the tree starts a script by itself, so the scripts that clear it are started by their owner: kept only. */
    var isAutoStart = true

    /** The script may be cut short by another (HeadCattle's graze, which HeadCommand stops); nothing reads it: kept only. */
    var isInterruptable = false
    // the grandpa scenes' plays on a track and the script's own walk speed
    /** Plays [animName] once on track [track] (a scene's command drives it and waits for it). */
    fun play(track: Int, animName: String): rs.lib.mp.spine.SpineTrackEntry? = actions.play(track, animName, false)

    /** Plays [data] on track [track]. */
    fun playAnimation(track: Int, data: app.animation.AnimationData): rs.lib.mp.spine.SpineTrackEntry? = actions.play(track, data)

    /** The speed the actor walks at in this script (the walk commands move by it); scripts give their own, on top of [getBaseWalkSpeed]. */
    open fun getWalkSpeed(): Float = getBaseWalkSpeed()

    /** The actor's own walk speed. */
    fun getBaseWalkSpeed(): Float = arenaActor.walkSpeed

    // what the cats', dogs' and winter visitors' scripts call on their script
    /** The scenes' random source (moved up from AnimationActions: the cats' and dogs' scripts draw from it too). */
    val random: app.random.RandomSource
        @JvmName("randomOfScript") get() = app.random.RandomSource.Default

    /** The scenes' random source, as [random]. */
    fun getRandom(): app.random.RandomSource = random

    /** While set, the scene is to run alone (GrandpaHomeScene, the cat's exclusive targets); nothing shown reads it: kept only. */
    var isExclusive = false
        private set

    fun setExclusive(value: Boolean) {
        isExclusive = value
    }

    @JvmName("arenaActorOf")
    fun getArenaActor(): ArenaActor = arenaActor

    /** The actor's ground position (x, z) in navigation coordinates ([getOffsetPosition]). */
    val offsetPosition: Vec2
        @JvmName("offsetPositionOf") get() = getOffsetPosition()

    @JvmName("processorOf")
    fun getProcessor(): CommandProcessor = processor

    /** The script's actor, as the cat's scripts name it. */
    val displayObject: ArenaActor
        get() = arenaActor

    /** Queues [cmd] behind the script's other commands (as [add]). */
    fun addScript(cmd: Command) = add(cmd)

    /** Puts [cmd] at the head of the queue, to run next. */
    fun addCommandFirst(cmd: Command) = processor.insertAll(0, listOf(cmd))

    /** Puts [script] at the head of the queue, run on the actor as a sub-script. */
    fun addCommandFirst(script: Script) = addCommandFirst(RunScriptCommand(script))

    /** The script's actor (an arena actor). */
    override fun getActor(): ArenaActor = super.getActor() as ArenaActor

    /** Queues animation [name], played once (as [addPlay]; the duets name it so). */
    fun playAnim(name: String) = addPlay(name)

    /** Queues animation [name] played once; the queue goes on when it has played out (as [addPlay]). */
    fun addAnimation(name: String) = addPlay(name)

    fun addAnimationAndWait(name: String) = addPlay(name)

    /** Queues [cmd]; [callback] hears its end (finished or ended early), as the dog's abduction waits for the saucer's flight. */
    fun addOnFinish(cmd: Command, callback: (Command) -> Unit) {
        cmd.events.add { callback(it) }
        add(cmd)
    }

    /** Queues [callback] (as [addCallback]). */
    fun callback(callback: (ScriptArenaActor) -> Unit) = addCallback(callback)

    /** The script's actor, as grandma's bench script names it. */
    val view: ArenaActor
        get() = arenaActor

    fun playScript(cmd: Command) = add(cmd)

    fun playCommand(cmd: Command) = add(cmd)

    /** Queues [script], run on the actor as a sub-script; the queue goes on when it ends. */
    fun addScript(script: Script) = add(RunScriptCommand(script))

    /** Queues [script] as [addScript] does; [onQueuedScriptEnd] hears its end. */
    fun enqueueCommand(script: Script) = add(RunScriptCommand(script) { onQueuedScriptEnd(it) })

    /** A script queued by [enqueueCommand] ended (cancelled or not); nothing by default. */
    protected open fun onQueuedScriptEnd(script: Script) {
    }

    /** Queues a walk to [target] (its own script runs there). */
    fun enqueueCommand(target: ArenaTarget) = enqueueCommand(animal.GoTargetScript(target))

    /** Queues [script]; [callback] hears its end (cancelled or not). */
    fun runCommand(script: Script, callback: (Script) -> Unit) = add(RunScriptCommand(script, callback))

    /** Runs [script] at once as the sub-script, past the queue (the cat's knit and play targets). */
    fun startCommand(script: Script) = runSubScript(script)

    /** Drops the queued commands and ends the running one, so what is queued after this call runs next. */
    fun resetScript() = processor.stop()

    /** Plays animation [name] on the body track at once, in place of what it plays. */
    fun setAnimation(name: String) = actions.setAnimation(0, app.animation.AnimationData(name, false))

    /** The arena the script runs in (its event bus). */
    fun getRunContext(): Arena = spineRoot

    /** The scene pairing the script plays its part in (the scene a request to its actor comes from). */
    fun getInteractions(): Interactions = Interactions()

    inner class Interactions {
        fun getSceneInteraction(): ActorPairController? = interaction
    }

    /** A sub-script runs on this script's actor. */
    override fun runSubScript(script: Script?, callback: ((Script) -> Unit)?) {
        if (script is Actor2dScript && !script.hasActor() && hasActor()) script.setActor(getActor())
        super.runSubScript(script, callback)
    }

    // the arena's walk spots, as the dog scenes and the cat demos name them
    /** The arena's walk spots: its navigation graph's nodes. */
    fun getSpots(): Spots = Spots()

    fun getLocations(): Spots = Spots()

    inner class Spots {
        fun getSpot(id: Int): Spot = Spot(spineRoot.navGraph.getNode(id).pos)

        fun getLocation(id: Int): Spot = getSpot(id)
    }

    /** A walk spot: its ground position (x, z). */
    class Spot(private val position: Vec2) {
        fun getPosition(): Vec2 = position
    }

    /** The actor's drawing layer or mode ([applyLayer], [applyMode]: 1 digging, 0 the cow's intro); no file shows what it is: kept only. */
    var layer = 0

    companion object {
        /** The dog scenes' form of the layer call with its defaults. */
        @JvmStatic
        fun applyLayer(script: ScriptArenaActor, layer: Int, x: Float, y: Float, mask: Int, marker: Any?) {
            script.layer = layer
        }

        @JvmStatic
        fun applyMode(script: ScriptArenaActor, mode: Int, x: Float, y: Float, mask: Int, marker: Any?) {
            script.layer = mode
        }

        /** Starts [cmd] on [script] (the Java form of a start with its defaults, SlideInScene): it is queued to run next. */
        @JvmStatic
        fun startCommand(script: ScriptArenaActor, cmd: Command, callback: Any?, mask: Int, marker: Any?) {
            script.addCommandFirst(cmd)
        }

        // the Java forms of the queueing calls with their defaults (the dog's and cow's scenes, the cat demos)
        @JvmStatic
        fun addAction(script: ScriptArenaActor, cmd: Command, tag: String?, mask: Int, marker: Any?) = script.add(cmd)

        @JvmStatic
        fun runCommand(script: ScriptArenaActor, cmd: Command, tag: String?, mask: Int, marker: Any?) = script.add(cmd)

        @JvmStatic
        fun addScript(script: ScriptArenaActor, child: Script, tag: String?, mask: Int, marker: Any?) = script.addScript(child)

        @JvmStatic
        fun runScript(script: ScriptArenaActor, child: Script, tag: String?, mask: Int, marker: Any?) = script.addScript(child)

        /** Queues animation [name] (looped or once; [queue] is the track's queue, kept by the command's own rule). */
        @JvmStatic
        fun playAnimation(script: ScriptArenaActor, name: String, loop: Boolean, queue: Boolean, mask: Int, marker: Any?) =
            script.add(PlayAnimationCommand(name, queue, loop))
    }
}
