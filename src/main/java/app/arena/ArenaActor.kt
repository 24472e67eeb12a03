package app.arena

import app.animation.SpineActor as Actor
import app.animation.AnimationData
import app.geometry.Vec2
import app.random.RandomUtil
import app.util.AdsState
import app.util.DirectionUtil
import app.util.FloatRange
import geometry.NavGraph
import rs.core.event.EventDispatcher
import rs.core.severe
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
    fun getAngleByTrack(track: SpineTrackEntry): Float {
        val last = track.animationName?.substringAfterLast('/') ?: return 0f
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

    /** Called when a script starts animation [data] on track [trackIndex]. */
    open fun onTrackStarted(trackIndex: Int, data: AnimationData, entry: SpineTrackEntry?) {
    }

    /** No actor of the tree is marked as having no walk animation: walk motion applies (NaN would skip it). */
    fun noWalkAnimation(): Float = 0f

    /** Scale of the walk speed the actor's animations move it at; nothing sets another. */
    var speedScale = 1f

    /** Speed animation [name] moves the actor at, [t] of the way through it: the scaled walk speed; actors give their special animations' own. */
    open fun getAnimationAngle(name: String, t: Float): Float = walkSpeed * speedScale

    /** The animations [getAnimationAngle] gives a speed of their own. */
    open fun getSpecialAnimations(): Set<String?> = emptySet()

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
            updateColorTransform2()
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
    fun resetActivity2() {
        activity = null
        goingActivity = null
    }

    /**
     * The actor is drawn in another actor's skeleton slot. No arena actor is marked so anywhere (the
     * cat's pet script attaches the cat's skeleton through the script itself): rule shown nowhere, never.
     */
    fun isAttached(): Boolean = false

    /** Takes the actor off its host's skeleton; with [isAttached] never set there is nothing to take off. */
    fun detachFromHost() {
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
}
