package app.arena

import app.animation.SpineActor as Actor
import app.animation.SpineActor
import app.animation.AnimationData
import app.animation.LegPair
import app.animation.LoadParams
import village.sprite.ActorSettings
import village.sprite.AnimationSpec
import app.geometry.Vec2
import app.random.RandomUtil
import app.util.AdsState
import app.util.DirectionUtil
import app.util.FloatRange
import geometry.NavGraph
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.sign
import kotlin.random.Random

open class ArenaActor(val arena: Arena) : Actor(arena.landscape.getView(), arena.actorLayer) {
    val sound = ArenaSounds(this)
    private val levelChanged = EventDispatcher<ArenaLayout.BaseId>()


    private var levelId = ArenaLayout.BaseId.DEFAULT.undefined

    /** Image-space stride of a walk step seen side-on, of a turn (pivot) and of a step straight in depth (drop). */
    var stepSize = 0f
    var pivotRadius = 0f
    var dropSize = 0f
    private var turnSpeed = 1f
    private var directionMode = Actor.DirectionMode.BY_DIRECTION

    /** The greatest planar speed of a motion step; 1 or less leaves it unbounded. */
    fun getTurnSpeed(): Float = turnSpeed

    fun setTurnSpeed(value: Float) {
        turnSpeed = value
    }

    fun getDirectionMode(): Actor.DirectionMode = directionMode

    fun setDirectionMode(value: Actor.DirectionMode) {
        directionMode = value
    }

    /**
     * The facing angle, in degrees, that the animation of [track] is named for: "…/N" is N,
     * "…/from_N" is -N, any other name 0 (the names VillageActor.idleAnimName picks by angle).
     */
    fun getAngleByTrack(track: SpineTrackEntry): Float = getAngleByName(track.animationName)

    /** The facing angle animation [name] is named for, by [getAngleByTrack]'s rule. */
    fun getAngleByName(name: String?): Float {
        val last = name?.substringAfterLast('/') ?: return 0f
        if (last.startsWith("from_")) return -(last.removePrefix("from_").toFloatOrNull() ?: 0f)
        return last.toFloatOrNull() ?: 0f
    }

    /**
     * The animation each track (0 body, 1 hands, 3 and 4 head) was last started with by a script's
     * actions, "" while the track plays nothing (faded out or cleared), and its entry (null then).
     */
    val trackNames = Array(5) { "" }
    val trackEntries = arrayOfNulls<SpineTrackEntry>(5)

    /** Logs the actor's track changes (debug builds); nothing turns it on. */
    var isDebugTracks = false

    /** The actor's skeleton is playing. */
    /** True while the actor runs the script (activity) named [id], is in activity [id] or on its way to it. */
    fun isActivityActive(id: String): Boolean =
        activity == id || goingActivity == id || (script as? ScriptArenaActor)?.scriptId == id

    fun isAnimating(): Boolean = spineObject.isPlaying

    // the skeleton plays (its tracks advance each frame) while the actor plays (its landscape plays), from its load on
    override fun onShow() {
        spineObject.isPlaying = isPlay
    }

    override fun doPlayChange(value: Boolean) {
        if (isLoaded) spineObject.isPlaying = value
    }

    /** Called when a script starts animation [data] on track [trackIndex]. */
    open fun onTrackStarted(trackIndex: Int, data: AnimationData, entry: SpineTrackEntry?) {
    }

    /** NaN while the body track plays no walk animation: a wait of another animation (a sit, a pose) leaves the actor in place. */
    fun noWalkAnimation(): Float = if (isAnimating(resolveAnimationName(walkAnimationName))) 0f else Float.NaN

    // Movement by animation (VillageActor's hooks; no file gives their rule, so they take the plainest form).
    /** Speed the actor's walk animations end at: its scaled walk speed. */
    val targetSpeed: Float
        get() = walkSpeed * speedScale

    private var angleOffset = 0f

    /** Kept only; nothing reads it. */
    fun setAngleOffset(value: Float) {
        angleOffset = value
    }

    /** The actor is on the stage (added to the arena's display tree). */
    val isSpawned: Boolean
        get() = stage != null

    /** The world point (x, y) of the skeleton's bone [name] (the kite's string is held at "object_l"). */
    fun findPoint(name: String): Vec2 {
        val p = spineObject.getBonePosition(name)
        return Vec2(worldX + p.x * content.scaleX, worldY + p.y * content.scaleY)
    }

    /** The actor's own scale (the mushroom walk's leg steps are measured in it). */
    val worldScale: Float
        get() = scale

    /** The actor's pose set while a scene sets one (GrandpaMushrooms): its description is the turn animation, its settings the move flags (CommandGo, MoveAction); null for none. */
    var poseSet: LoadParams? = null

    /** Tracks that count for the facing; one. */
    open fun getTrackCount(): Int = 1

    /** Speed animation [name] moves the actor at, [t] of the way through it ([getAnimationAngle]). */
    open fun getSpeedByAnimation(name: String, t: Float): Float = getAnimationAngle(name, t)

    /** Compass angle animation [anim] turns the actor to; none. */
    open fun getAngleByAnimation(anim: String, t: Float, duration: Float): Int = 0

    /** Sets the direction from the playing animation; nothing to do by default. */
    open fun resetFacing() {
    }

    fun mirrorAngle(facing: Int): Int = DirectionUtil.mirrorDirection(facing)

    fun setActorDirection(value: Int) {
        direction = value
    }

    /** The direction as stored, without a subclass's side effects. */
    val rawDirection: Int
        get() = direction

    /** Compass angle (0..359) the body track's animation is named for ([getAngleByTrack]). */
    val trackAngle: Int
        get() = trackEntries[0]?.let { (getAngleByTrack(it).toInt() + 360) % 360 } ?: 0

    fun isDiagonal(): Boolean = CompassHelper.INSTANCE.isDiagonal(trackAngle)

    open fun getFacingVector(): Vec2 = CompassHelper.INSTANCE.getDirectionVector(trackAngle)

    /** Frame of [track] to go on from after a turn to [direction]: its current frame. */
    fun getFrameForTrack(track: SpineTrackEntry, direction: Int): Int = track.currentFrame

    /** Refreshes what depends on the skeleton and its facing; nothing by default. */
    open fun updateAnimFlags() {
    }

    /** Called when the actor is ready to play; nothing by default. */
    open fun onReady() {
    }

    /** Lets go of what the actor holds; nothing by default. */
    open fun release() {
    }

    /** Plays [name] on track [trackIndex], looping. */
    fun playTrack(trackIndex: Int, name: String): SpineTrackEntry = spineObject.setAnimation(trackIndex, name, true)

    fun playAnimation(name: String): SpineTrackEntry = playTrack(0, name)

    /** An attachment to a slot: SpineObject.attachSkeletonToSlot's arguments (the names Street reads), [object] the skeleton. */
    class AttachInfo(var slot: String, var bone: String, val mass: Float, val scaleValue: Float, val angBias: Float,
                     val scaleX: Float, val scaleY: Float, val x: Float, val y: Float, val mixDuration: Float,
                     val isDiscardSlot: Boolean, val `object`: SpineObject?)

    /** What is attached to the skeleton's slots, by name (an attached actor's name, or the item's). */
    val attachedActors = LinkedHashMap<String, AttachInfo>()

    /** Attaches [actor]'s skeleton to [slot] (SpineObject.attachSkeletonToSlot's arguments) and keeps it under its name. */
    fun attachToSlot(slot: String, bone: String, x: Float, y: Float, rotation: Float, scaleX: Float, scaleY: Float,
                     shearX: Float, shearY: Float, alpha: Float, clip: Boolean, actor: SpineActor) {
        spineObject.attachSkeletonToSlot(slot, bone, x, y, rotation, scaleX, scaleY, shearX, shearY, alpha, clip, actor.spineObject)
        attachedActors[actor.name ?: slot] = AttachInfo(slot, bone, x, y, rotation, scaleX, scaleY, shearX, shearY, alpha, clip, actor.spineObject)
    }

    /** Keeps item [name]'s attachment to [slot]; no file gives the item's skeleton, so none is attached. */
    fun attachNamedActor(slot: String, bone: String, x: Float, y: Float, rotation: Float, scaleX: Float, scaleY: Float,
                         shearX: Float, shearY: Float, alpha: Float, clip: Boolean, name: String) {
        attachedActors[name] = AttachInfo(slot, bone, x, y, rotation, scaleX, scaleY, shearX, shearY, alpha, clip, null)
    }

    /** Scale of the walk speed the actor's animations move it at; nothing sets another. */
    var speedScale = 1f

    /** Speed animation [name] moves the actor at, [t] of the way through it: the scaled walk speed; actors give their special animations' own. */
    open fun getAnimationAngle(name: String, t: Float): Float =
        angleFunction?.invoke(name, t)?.takeUnless { it.isNaN() } ?: walkSpeed * speedScale

    /** The animations [getAnimationAngle] gives a speed of their own. */
    open fun getSpecialAnimations(): Set<String?> = emptySet()

    private var locked = false

    /** Kept only: the village actors set it in their init and nothing reads it. */
    fun setLocked(value: Boolean) {
        locked = value
    }

    fun isLocked(): Boolean = locked

    private var runSettings: ActorSettings? = null

    /** The actor's run gait settings (label, scale, leg anchors); kept only, nothing reads them yet. */
    val activeAnimation: ActorSettings?
        get() = runSettings

    fun setActiveAnimation(settings: ActorSettings?) {
        runSettings = settings
    }

    /** A background actor's finished commands stop their scripts gently (RunScriptCommand); nothing makes an actor one. */
    var isBackground = false

    /** The sun's elevation in degrees, from the moment model the landscape is drawn from (Ufo, FlyActor, DragonActor: the band (-6, 1] is dusk). */
    fun getSunElevation(): Float = getContext().model.astro.state.sun.elevation

    /** The actor is below the ground: nothing shows when that is so (README), never. */
    val isBelowGround: Boolean
        get() = false

    /** The actor is taken by a scene that others must not interrupt (CatUfoAbduction sets it; Ufo, GrandpaActor read it). */
    val busyProperty = BooleanProperty(false)

    /** The arena's landscape has started (Moroz, Dragon, Grandpa: a readier landscape gives other odds). */
    val isLandscapeReady: Boolean
        get() = arena.isLandscapeReady()

    /** Puts the actor into its arena's display container (GiftActor overrides it; nothing in the base calls it). */
    open fun addToLayer() {
        arena.getContainer().addChild(this)
    }

    /** The actor's walk gait settings (leg anchors, visibility); kept only, nothing reads them yet. */
    var defaultAnimation = ActorSettings()

    /** The actor's own size factor (the cat draws one in [0.9, 1.1)); kept only: what it scales is shown nowhere. */
    var defaultScale = 1f

    private var animationOverride: ActorSettings? = null

    /** Gait settings a scene puts in place of the walk's while it runs (null: none); kept only, nothing reads them yet. */
    fun setAnimationOverride(settings: ActorSettings?) {
        animationOverride = settings
    }

    private var animationMap: Map<Pair<String, String>, AnimationSpec> = emptyMap()

    /** Gait transitions: (from, to) base animation to the transition's distance and animation (ChangeGait). */
    fun getAnimationMap(): Map<Pair<String, String>, AnimationSpec> = animationMap

    fun setAnimationMap(map: Map<Pair<String, String>, AnimationSpec>) {
        animationMap = map
    }

    /** The distance animation [animName] moves the actor (the move commands' stop distance): its speed integrated over its duration. */
    open fun getAnimationRate(animName: String): Float {
        val duration = spineObject.state.getAnimationDuration(animName)
        val steps = 20
        var sum = 0f
        for (i in 0 until steps) sum += getAnimationAngle(animName, (i + 0.5f) / steps)
        return sum / steps * duration
    }

    /** Brings the actor back to its start (the arena resets its animals); each actor resets its own state. */
    open fun reset() {
    }

    fun hasStartAnimation(): Boolean {
        val anim = spineObject.state
            .hasAnimation(resolveAnimationName("start_${DirectionUtil.getDirectionNameLower(1)}"))
        return anim
    }

    fun isOffViewportX(): Boolean {
        val x = getOffViewportWorldX(direction)
        // Positive when the actor has already passed the off-viewport x in the direction it faces;
        // it counts as off only once it is more than timeOffset beyond that point.
        val overlap = (worldX - x) * DirectionUtil.getSignOf(direction)
        return overlap > timeOffset
    }

    fun resetPosition() {
        if (!isHidden) activate()
        direction = DirectionUtil.getDefaultDirection()
        // Direction must be set first, since the edge is chosen as the mirror of the direction.
        snapToEdge()
    }

    fun getLevelRange(): FloatRange {
        val levelHitRanges = getLevel().findVacantXRanges(bounds.width)
        // Weighted pick over hit ranges sized to the actor's width; when none apply it falls back
        // to the level's plain ranges, then to the viewport span at the actor's depth.
        var result = RandomUtil.pickWeightedRange(levelHitRanges)
        if (result == null) {
            val randomUndefinedRanges = getLevel().findVacantXRanges()
            result = RandomUtil.pickWeightedRange(randomUndefinedRanges)
                ?: getViewportWorldXRange(worldZ)
        }
        return result!!
    }

    fun placeAtEdge() {
        if (!isHidden) activate()
        // Picks 1 or 2 at random; elsewhere in this file 1 and 2 act as the two horizontal sides.
        direction = if (Random.nextBoolean()) 1 else 2
        worldX = getViewportWorldXRange().pickRandom()
        // With no level set, worldZ is left as it is, so the x range above uses the current depth.
        if (levelId != ArenaLayout.BaseId.DEFAULT.undefined) {
            worldZ = getLevel().getHeightAt(worldX)
        }
    }

    fun setLevelId(value: ArenaLayout.BaseId) {
        // Repeated calls with the same id do not re-run the z update or dispatch the change event.
        if (levelId == value) return
        if (this.name == "cat" && AdsState.adPlaying) {
            severe("levelId change for cat value=$value")
        }
        levelId = value
        // Clearing to undefined keeps the current worldZ; only a real level moves the actor to
        // that layout's depth.
        if (value != ArenaLayout.BaseId.DEFAULT.undefined) {
            worldZ = levelRegistry.requireLevel(value).baseY
            updateDepthColorTransform()
        }
        levelChanged.dispatch(value)
    }

    fun snapToEdge() {
        // Places the actor just outside the side behind it, so walking in its direction brings it
        // into view.
        worldX = getOffViewportWorldX(DirectionUtil.mirrorDirection(direction))
    }

    fun getViewportBoundsPadded(): FloatRange {
        // Insets both ends by 50 world units, e.g. a viewport of 0..800 gives 50..750.
        val p = 50f
        return FloatRange(getViewportSideWorldX(1) + p, getViewportSideWorldX(2) - p)
    }


    override fun onDeactivate() {
        super.onDeactivate()
        // Deactivation clears the level, and listeners to the level change are told.
        setLevelId(ArenaLayout.BaseId.DEFAULT.undefined)
    }

    fun isMovingOffScreen(viewDirection: Vec2): Boolean {
        val dirX = sign(viewDirection.components[0])
        val side = DirectionUtil.signOf(dirX)
        // Uses the actor's leading screen edge: the right edge when heading to side 1, the left
        // edge otherwise.
        val actorSideX = (x + screenBounds.x) + if (side == 1) screenBounds.width else 0f
        if (side != 0 && ((actorSideX - getArenaSideX(side)) * dirX) > 0f) {
            return true
        }
        val dirY = sign(viewDirection.components[1])
        val level = DirectionUtil.signToDirection(dirY)
        // For level 3 the bottom edge is tested, otherwise the top edge.
        val actorBottomY = (y + screenBounds.y) + if (level == 3) screenBounds.height else 0f
        if (level != 0 && ((actorBottomY - getArenaSideY(level)) * dirY) > 0f) {
            return true
        }
        return false
    }

    val arenaState: EventBus
        get() = arena.eventBus

    fun getLevel(): ArenaLayout {
        return levelRegistry.requireLevel(levelId)
    }

    val levelRegistry: LevelSet
        get() = arena.levels
    val levelIdValue: ArenaLayout.BaseId
        get() = levelId
    val navigation: NavGraph
        get() = arena.navGraph

    // direction 0 means the side opposite to the actor's current direction; a NaN z means the actor's worldZ
    fun getOffViewportWorldX(direction: Int = 0, z: Float = Float.NaN): Float {
        val side = if (direction == 0) DirectionUtil.mirrorDirection(this.direction) else direction
        // Shifts by the sprite's screen offset so the whole sprite, not just its origin, ends up
        // outside; side 1 also subtracts the width.
        var x = getArenaSideX(side) - screenBounds.x
        if (side == 1) {
            x -= screenBounds.width
        }
        return requireProjector().toWorldX(x, if (z.isNaN()) worldZ else z)
    }

    fun getOffViewportWorldY(side: Int, z: Float = Float.NaN): Float {
        // Only the vertical sides 3 and 4 are accepted; any other value throws.
        require(side == 3 || side == 4)
        var y = getArenaSideY(side) - screenBounds.y
        if (side == 3) {
            y -= screenBounds.height
        }
        return requireProjector().toWorldY(y, if (z.isNaN()) worldZ else z)
    }

    fun getArenaSideX(side: Int): Float {
        return arena.getSideX(side)
    }

    fun getArenaSideY(side: Int): Float {
        return arena.getSideY(side)
    }

    fun getViewportWorldXRange(z: Float = Float.NaN): FloatRange {
        return FloatRange(getViewportSideWorldX(1, z),
            getViewportSideWorldX(2, z))
    }

    // a NaN z means the actor's current worldZ
    fun getViewportSideWorldX(side: Int, z: Float = Float.NaN): Float {
        return arena.getViewportSideX(side, if (z.isNaN()) worldZ else z)
    }

    /** The shared activity (a scene both actors of a pairing name alike) the actor is in; null for none. */
    var activity: String? = null

    /** The activity the actor is on its way to: scripts set it, [enterGoingActivity] makes it [activity]. */
    var goingActivity: String? = null

    /** The actor has arrived: the activity it was going to becomes its activity. */
    fun enterGoingActivity() {
        activity = goingActivity
        goingActivity = null
    }

    /** Leaves the actor's activity and the one it was going to. */
    fun resetActivity() {
        activity = null
        goingActivity = null
    }

    /** The actor that carries this one along ([attachActor]); null while it goes by itself. */
    private var host: ArenaActor? = null

    /** The actors this one carries along, each at its x offset ([attachActor]). */
    private val carriedActors = LinkedHashMap<ArenaActor, Float>()

    /** The actor is carried along by another one (StickPlayBehavior: the dog on grandpa's stick). */
    fun isAttached(): Boolean = host != null

    /** Lets the actor go from the one that carries it ([ActorPairController] as a pairing ends). */
    fun detachFromHost() {
        host?.detachActor(this)
    }

    /** Keeps each carried actor at its offset from this one, in the skeleton's units: mirrored as the actor faces. */
    private fun carryActors() {
        for ((actor, offsetX) in carriedActors) actor.worldX = worldX + offsetX * scale * scaleX.sign
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
        carryActors()
    }

    private var tintAmount = Float.NaN

    /**
     * How far the actor is tinted, 0..1 (a beam's or a flash's glow); NaN for none. What colour the
     * tint takes is shown nowhere: the amount is kept only (read back by [getTintAmount]).
     */
    fun setTint(amount: Float) {
        tintAmount = amount
    }

    fun getTintAmount(): Float = tintAmount

    // back to the skeleton's setup pose (Grandpa's stretch: "so later actions start neutral"; cat, cow, StopMoveCommand call it too)
    fun resetPose() {
        spineObject.skeleton.setToSetupPose()
    }

    // RouteToNodeAction sets the compass index (0..7) after direction; no rule reads it: a hook that does nothing
    fun setDirectionIndex(index: Int) {
    }

    // MoveAction2's leg/hand rig; no rule shown: no legs or hands, no start key frame, the leg hook does nothing
    fun hasLegs(): Boolean = false
    fun hasHands(): Boolean = false
    fun setCurrentLeg(leg: Int) {
    }
    val startKeyFrame: Int? get() = null
    // CommandGo's stepping gait is off (no rule shown); the forced facing is VillageActor.setForceDirection's
    val isStepping: Boolean get() = false
    var isDirectionForced = false
    // MoveAction's gait flags; no rule shown: off (no omnidirectional walk, no separate start/end animations)
    val useOmnidirectionalMovement: Boolean get() = false
    fun isStartAnimation(): Boolean = false
    fun isEndAnimation(): Boolean = false
    // the actor is in an activity or on its way to one (the cow's and the saucer's wander scripts ask it)
    fun hasActivityState(): Boolean = activity != null || goingActivity != null
    // the activity the actor had before its present one (AbstractPetFeedScene: the dog just did this scene); nothing records one: null
    val lastActivityId: String? get() = null
    /** Carries [actor] along at [offsetX] from this one, until [detachActor] (StickPlayBehavior: the dog on grandpa's stick). */
    fun attachActor(actor: ArenaActor, offsetX: Float) {
        actor.detachFromHost()
        carriedActors[actor] = offsetX
        actor.host = this
        carryActors()
    }

    // the speed the body track's animation moves the actor at now (the mow and dig pushes)
    /** [getAnimationAngle] of track 0's animation at its loop progress (0 to 1); 0 while the track plays nothing. */
    fun getCurrentAngle(): Float {
        val entry = trackEntries[0] ?: return 0f
        val name = entry.animationName ?: return 0f
        val t = if (entry.trackDuration > 0f) entry.trackTime / entry.trackDuration % 1f else 0f
        return getAnimationAngle(name, t)
    }

    // the walk commands' leg and step API (MoveAction, MoveAction2, CommandGo)
    /** The settings of the gait the actor moves in: the run's ([activeAnimation]) while the gait is its label, else the walk's. */
    private val gaitSettings: ActorSettings
        get() = activeAnimation?.takeIf { it.label == baseAnimation } ?: defaultAnimation

    /** Travel of the start step per leading leg (one value for both legs in the actors' settings). */
    val startPose: LegPair?
        get() = gaitSettings.leftAnchor

    /** Travel of the stop step per leg (two values: the legs stop apart). */
    val legPair: LegPair?
        get() = gaitSettings.rightAnchor

    /** World speed of the x-only walk of locked actors (MoveAction); Moroz sets its own, else stepSize per unit of walk speed, as MoveAction's remaining time counts it. */
    var moveSpeed = Float.NaN
        get() = if (field.isNaN()) stepSize * walkSpeed else field

    /** The x travel of one step (half a walk cycle of [duration] seconds) at [moveSpeed]. */
    fun getScaledStep(duration: Float): Float = moveSpeed * duration / 2f

    /** Screen travel a second toward compass [direction] (the omnidirectional walk, off). */
    fun getViewStep(direction: Int): Vec2 = CompassHelper.INSTANCE.getDirectionVector(direction).scale(moveSpeed)

    /** Screen travel of one step toward [direction], the walk cycle lasting [duration] seconds. */
    fun getOffsetVector(direction: Int, duration: Float): Vec2 = getViewStep(direction).scale(duration / 2f)

    /** The body track's playing entry. */
    val primaryTrack: SpineTrackEntry
        get() = checkNotNull(spineObject.state.getCurrent(0))

    /** The actor plays a turn before walking the other way; only village actors have one (VillageActor.flipDirection). */
    open val canTurn: Boolean
        get() = false

    /** The gait's walk animation (resolved by [resolveAnimationName]): the animals' "default". */
    open val walkAnimationName: String
        get() = "default"

    /** Called before CommandGo plans a walk; no rule shown: nothing. */
    open fun prepareMove() {
    }

    // a scene's own speed per animation (GrandpaSki's ski pushes, GrandpaWorkout's wheel)
    private var angleFunction: ((String, Float) -> Float)? = null

    /** Sets the speed of animation name at time t that [getAnimationAngle] gives; NaN leaves an animation to the walk speed. */
    fun setAngleFunction(function: (String, Float) -> Float) {
        angleFunction = function
    }

    /** Hangs [actor]'s skeleton on [slot] at ([x], [y]), unrotated and unscaled (GrandpaPullups: grandpa on the tree's branch). */
    fun attachActorToSlot(actor: SpineActor, slot: String, bone: String, x: Float, y: Float) =
        attachToSlot(slot, bone, x, y, 0f, 1f, 1f, 0f, 0f, 1f, false, actor)

    fun hasAttachedActor(actor: SpineActor): Boolean = attachedActors.values.any { it.`object` === actor.spineObject }

    /** Lets [actor] go: takes its skeleton off the slot it hangs on, or stops carrying it ([attachActor]). */
    fun detachActor(actor: SpineActor) {
        if (carriedActors.remove(actor) != null) (actor as ArenaActor).host = null
        val key = attachedActors.entries.firstOrNull { it.value.`object` === actor.spineObject }?.key ?: return
        val info = attachedActors.remove(key) ?: return
        spineObject.removeSkeletonFromSlot(info.slot)
    }

    // slots that shine by themselves
    /** Tints slots [names] with the context's light colour at the actor's depth (lit at night, as HouseBase's windows): FlyActor's glow, DragonActor's lights. */
    fun applyLightSlots(names: Array<String>) {
        if (!isLoaded) return
        val ct = app.color.ColorVectors.createVector()
        getContext().computeColorTransform(ct, worldZ / landscapeView.getTransition().scaleFactor, "light")
        for (name in names) spineObject.setSlotColorTransform(name, ct)
    }

    // the frame of the stop animation after which StopMoveCommand no longer moves the actor (as startKeyFrame for the start); no rule shown: none
    fun getTrackOverride(): Int? = null

    // the flyers' tracks (bugs, butterflies, storks) and the screen's edges
    /** Puts animation [name] on track [track] of the skeleton, looped or once, in place of what it plays. */
    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = spineObject.setAnimation(track, name, loop)

    /** Plays animation [name] on track [track], looped or once (as [setAnimation]). */
    fun playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = setAnimation(track, name, loop)

    /** Clears track [track] of the skeleton. */
    fun clearTrack(track: Int) {
        spineObject.state.clearTrack(track)
    }

    /** Stops what track [track] plays (as [clearTrack]). */
    fun stopTrack(track: Int) = clearTrack(track)

    /** Lights the skeleton's shining slots [names] (a firefly's lights) by the context's light colour ([applyLightSlots]). */
    fun updateLights(names: Array<String>) = applyLightSlots(names)

    /** The world x just off the viewport's side [side] (1 left, 2 right) at the actor's depth, where flyers come in and leave. */
    fun getEdgeX(side: Int): Float = getOffViewportWorldX(side)

    // the cat's activity, gait, location and bones
    @JvmName("assignGoingActivity")
    fun setGoingActivity(value: String?) {
        goingActivity = value
    }

    @JvmName("assignActivity")
    fun setActivity(value: String?) {
        activity = value
    }

    /** The actor moves in gait [name] ("walk", "run"). */
    fun setGait(name: String) {
        baseAnimation = name
    }

    @JvmName("trackNamesOf")
    fun getTrackNames(): Array<String> = trackNames

    /** Puts the actor on the level of [location] (the house's backyard, bench, ...). */
    fun setLocation(location: app.house.HouseArea.ActorLocation) = setLevelId(location.levelId)

    /** The world x just off the viewport's side [side] at the actor's depth (where the cat comes in from). */
    fun computeWorldX(side: Int): Float = getOffViewportWorldX(side)

    /** The actor's level, whose ground height gives its depth along x. */
    fun getWalkPath(): ArenaLayout = getLevel()

    /** The animation the body track plays ("" for none). */
    val currentAnimation: String
        get() = trackNames[0]

    /** Whether the body track plays an animation of [name] (the name or one under it, "patty_cake/default" for "patty_cake"). */
    fun isAnimating(name: String): Boolean = currentAnimation == name || currentAnimation.startsWith("$name/")

    /** Stops the actor's walk: its script's queued and running commands end. */
    fun stopMoving() {
        (script as? ScriptArenaActor)?.processor?.stop()
    }

    /** Puts the actor back in its setup pose (as [resetPose]). */
    fun resetState() = resetPose()

    /** The actor's walk level (the dog's run-in, the cow's intro). */
    fun setLevel(id: ArenaLayout.BaseId) = setLevelId(id)

    /** The actor's debug trace switch ([isDebugTracks]). */
    val debugTracks: Boolean
        get() = isDebugTracks

    /** The world point (x, y) of bone [name] (as [findPoint]: where a skeleton hung in its slot of that name is). */
    fun getWorldBonePosition(name: String): Vec2 = findPoint(name)

    /** The position of bone [name] in the skeleton. */
    fun getBonePosition(name: String): Vec2 = spineObject.getBonePosition(name)

    /** The position of bone [name] as the actor faces: its x mirrored when the actor is turned to the other side. */
    fun getDirectionalBonePosition(name: String): Vec2 {
        val p = getBonePosition(name)
        return Vec2(p.x * DirectionUtil.getSignOf(direction), p.y)
    }

    // the mouse's gaits and range
    /** The projection's scale at the actor's depth. */
    fun getProjectedScale(): Float = getZScale()

    /** The walk gait's settings. */
    fun getWalkAnimation(): ActorSettings = defaultAnimation

    /** The run gait's settings (made on first use). */
    fun getRunAnimation(): ActorSettings = activeAnimation ?: ActorSettings().also {
        it.label = "run"
        setActiveAnimation(it)
    }

    @JvmName("assignStepSize")
    fun setStepSize(value: Float) {
        stepSize = value
    }

    // the tractor's gait setters, its landscape, the road's start and the shadow it wears
    @JvmName("assignWalkSpeed")
    fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }

    @JvmName("assignPivotRadius")
    fun setPivotRadius(value: Float) {
        pivotRadius = value
    }

    @JvmName("assignDropSize")
    fun setDropSize(value: Float) {
        dropSize = value
    }

    /** The landscape the actor's arena is in. */
    val landscape: app.landscape4.LandscapeView2
        @JvmName("arenaLandscape") get() = arena.landscape

    /** The arena the actor lives in. */
    val ownerArena: Arena
        get() = arena

    /** The world x just off the viewport on [side] (1 left, 2 right), where a crossing actor starts. */
    fun worldXFor(side: Int): Float = getOffViewportWorldX(side)

    @JvmName("assignTimeOffset")
    fun setTimeOffset(value: Float) {
        timeOffset = value
    }

    // the names Moroz's riders use for their level, spawn place, tracks and size
    @JvmName("levelIdValueOf")
    fun getLevelIdValue(): ArenaLayout.BaseId = levelIdValue

    /** The world x a rider entering from [side] starts at: just off the viewport there. */
    fun computeSpawnX(side: Int): Float = getOffViewportWorldX(side)

    fun setTrackAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = setAnimation(track, name, loop)

    /** The world x span the actor is seen in at its depth (a rider greets once inside it). */
    fun rangeAround(): FloatRange = getViewportWorldXRange()

    fun getHalfWidth(): Float = width / 2f

    @JvmName("directionSignOf")
    fun getDirectionSign(): Int = directionSign

    /** The shadow's skin name (the tractor's "default_big_dirt" while it rides); no shadow skin is drawn: kept only. */
    open var shadowName: String = ""

    private var touchable = true

    /** Whether a tap reaches the actor (the mouse is interactive yet untouchable); what a tap does then is shown nowhere: kept only. */
    fun setTouchable(value: Boolean) {
        touchable = value
    }

    /** Where the actor wanders: the viewport's span at its depth (a mouse's patrol; no other bound is shown). */
    fun getPatrolRange(): FloatRange = getViewportWorldXRange()

    /** Runs [script] on the actor (the bugs' spawner gives each bug its flight so). */
    fun attachScript(script: script2.Script) = runScript(script)

    /** The viewport's span of world x at the actor's depth. */
    fun getXRange(): FloatRange = getViewportWorldXRange()

    // the saucer's chase and the dog's abduction
    /** The projection's scale at the actor's depth ([getZScale]). */
    val zScale: Float
        @JvmName("zScaleOf") get() = getZScale()

    /** The x span of the actor's own bounds: its skeleton's in the pose of its bounds animation ([computeBounds]). */
    fun defaultBounds(): FloatRange {
        val r = computeBounds()
        return FloatRange(r.x, r.right)
    }

    /** The x span of [defaultBounds] and its mirror, so the actor is covered whichever side it faces (the chase turns the saucer each round). */
    fun fullBounds(): FloatRange {
        val r = defaultBounds()
        return FloatRange(minOf(r.min, -r.max), maxOf(r.max, -r.min))
    }

    /** Readies animation [name] ([preloadAnimations]: the skeleton holds all of them once loaded); [frames] is kept by nothing. */
    fun preloadAnimation(name: String, frames: Int) = preloadAnimations(arrayOf(name))

    /** Plays animation [name] on the body track, looped or once. */
    fun setAnimation(name: String, loop: Boolean): SpineTrackEntry = setAnimation(0, name, loop)

    private var hiddenState = false

    /** The actor's hidden state apart from its visibility (the dog's abduction clears it after hiding the dog); nothing reads it: kept only. */
    fun setHidden(value: Boolean) {
        hiddenState = value
    }

    /** A paused actor's skeleton stands still (as the taken cat's: its play is off). */
    @JvmName("assignPaused")
    fun setPaused(value: Boolean) {
        isPlay = !value
    }

    /** The actor's activity is over (as [resetActivity]). */
    fun finishActivity() = resetActivity()

    /** Takes [actor]'s skeleton off the slot it hangs on ([detachActor]). */
    fun removeAttachedActor(actor: SpineActor) = detachActor(actor)
}
