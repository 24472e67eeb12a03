/*
 * Describes a place an arena actor walks to. The place is either a fixed x, with an optional z or
 * level, or a nav graph node plus x/z offsets. A target may also carry a facing direction and
 * per-side offsets. resolvePosition picks the arrival x and direction, resolveZ picks the depth,
 * and getResolvedPosition joins the two. applyTo writes the result onto an actor, setting the
 * level first so that the level's base height can serve as the depth. Subclasses hook
 * availability, enter/exit callbacks and the script run there, which is taken from provider, then
 * createDefault, then getOwner.
 */
package app.arena

import app.geometry.Vec2
import app.util.DirectionUtil
import geometry.NavGraph
import village.sprite.DstSearchMode as DrawOrder
import script2.Script
import report.ErrorReporter
import kotlin.math.abs

open class ArenaTarget {
    private var provider: (() -> Script?)? = null
    var xOffset = 0f
    var zOffset = 0f
    var locked = false
    /**
     * The field is stored before the checks. A value beyond ±20000 is logged with toString() and
     * then throws, and NaN also throws. So x is NaN only while it has never been assigned.
     */
    var x = Float.NaN
        set(value) {
            field = value
            if (abs(value) > 20000f) {
                ErrorReporter.log("toString", toString())
                error("ArenaTarget.x is out of bounds")
            }
            if (value.isNaN()) {
                error("ArenaTarget.x is NaN")
            }
        }
    var z = Float.NaN
    var ignoreZ = false
    /**
     * resolvePosition pairs offsets[0] with direction 2 and offsets[1] with direction 1.
     * getOffsetFor indexes them by the mirrored direction minus one.
     */
    var offsets: Array<Float>? = null
        set(value) {
            field = value
        }
    /**
     * 0 means the target takes any direction (appliesTo). A nonzero value is the facing the actor
     * arrives with.
     */
    var direction: Int = 0
        @JvmName("directionOf") get
        @JvmName("assignDirection") set
    var nodes = arrayOf<ArenaTargetNode>()
    var snapped = false

    /** The walk arrives exactly on the point (as [snapped], which the walk reads). */
    fun setExact(value: Boolean) {
        snapped = value
    }

    /** The walk may run, and keeps the walker's facing (the cat's test scene): no walk shown reads them, kept only. */
    var isRunAllowed = false
    var isFacingKept = false
    var stayPut = false
    /** A stop on the way (StopTargetFinder): a walk to it halts there (CommandGo.setStop). */
    var isActive = false
    protected var isFlip = false
    /** Whether the target can be picked now (targets whose scene needs a condition give their own). */
    open fun isEnabled(): Boolean = true
    var drawOrder = DrawOrder.AFTER_DST
    private var levelId = ArenaLayout.BaseId.DEFAULT.undefined
    /**
     * -1 means no node, and x is used instead. Otherwise the node's position plus xOffset and
     * zOffset gives the point.
     */
    var nodeId = -1
        @JvmName("nodeIdOf") get
        @JvmName("assignNodeId") set

    constructor()

    constructor(
        x: Float,
        z: Float,
    ) {
        this.x = x
        this.z = z
    }

    constructor(x: Float) {
        this.x = x
    }

    constructor(x: Float, levelId: ArenaLayout.BaseId) {
        this.x = x
        this.levelId = levelId
    }

    class ArenaTargetNode(val nodeId: Int, private val direction: Int = 0) {
        fun matches(direction: Int): Boolean {
            // A node with direction 0 matches every direction.
            return this.direction == 0 || direction == this.direction
        }
    }

    fun appliesTo(direction: Int): Boolean {
        if (this.direction == 0) return true
        return direction == this.direction
    }

    /**
     * The node case adds xOffset, for example node x 300 plus xOffset 20 gives 320. The plain-x
     * case ignores xOffset.
     */
    private fun getBaseX(navigationGraph: NavGraph): Float {
        return if (nodeId == -1) x else {
            val node = navigationGraph.getNode(nodeId)
            val nodePos = node.pos
            nodePos.components[0] + xOffset
        }
    }

    fun getResolvedX(navigationGraph: NavGraph, direction: Int): Float {
        return if (nodeId == -1) {
            // With no node, an unset x fails this check.
            check(!x.isNaN())
            x +  getOffsetFor(direction)
        } else {
            val node = navigationGraph.getNode(nodeId)
            val nodePos = node.pos
            val nodeX = nodePos.components[0]
            nodeX + xOffset + getOffsetFor(direction)
        }
    }

    fun getOffsetFor(direction: Int): Float {
        return offsets?.let {
            // When the target's direction does not apply to the one asked, the target's own
            // direction picks the offset instead. For example, a target fixed at direction 1 asked
            // for direction 2 uses direction 1's offset.
            val finalDirection = if (appliesTo(direction)) direction else this.direction
            it[DirectionUtil.mirrorDirection(finalDirection) - 1]
        } ?: 0f
    }

    fun checkAllowed(): Boolean {
        return isAllowed()
    }

    fun checkAvailable(): Boolean {
        return isAvailable()
    }

    /**
     * isAllowed is protected. checkAllowed and checkAvailable are the public ways to ask it and
     * isAvailable.
     */
    open fun isAvailable(): Boolean { return isAllowed()
    }

    protected open fun isAllowed(): Boolean {
        return true
    }


        fun getBaseZ(arena: Arena): Float {
        // Precedence runs: the node's y plus zOffset, then an explicit z, then the level's baseY.
        // The check fails when none of these is set.
        if (nodeId == -1) {
            return if (z.isNaN()) {
                check(levelId != ArenaLayout.BaseId.DEFAULT.undefined)
                arena.levels.requireLevel(levelId).baseY
            } else z
        } else {
            val node = arena.navGraph.getNode(nodeId)
            val nodePos = node.pos
            return nodePos.components[1] + zOffset
        }
    }


    /**
     * This returns NaN when only a level is known, whether the target's own or the actor's current
     * one. applyTo then leaves worldZ alone, keeping the baseY that setLevelId already gave the
     * actor. It throws when neither a node, a z nor any level is available.
     */
    fun resolveZ(actor: ArenaActor): Float {
        val arena = actor.arena
        if (nodeId != -1) {
            return getBaseZ(arena)
        }
        if (!z.isNaN()) {
            return z
        }
        // This local levelId shadows the field and falls back to the actor's level.
        val levelId = levelId.takeIf { it != ArenaLayout.BaseId.DEFAULT.undefined } ?: actor.levelIdValue
        if (levelId != ArenaLayout.BaseId.DEFAULT.undefined) {
            return Float.NaN
        }
        error("No way to resolve z")
    }

    fun getDirection() = direction

    fun setDirection(direction: Int) {
        this.direction = direction
    }

    fun getLevelId() = levelId

    fun setLevelId(id: ArenaLayout.BaseId) {
        levelId = id
    }

    fun setNodeId(id: Int) {
        nodeId = id
    }

    fun checkZResolvable() {
        // ignoreZ exempts a target from needing any depth source.
        if (z.isNaN() && levelId == ArenaLayout.BaseId.DEFAULT.undefined && nodeId == -1 && !ignoreZ) {
            error("No way to resolve z")
        }
    }

    fun getResolvedPoint(actor: ArenaActor): Vec2 {
        return getResolvedPosition(actor).first
    }

    fun getResolvedPosition(actor: ArenaActor): Pair<Vec2, Int> {
        val pair = resolvePosition(actor)
        val x = pair.first
        val direction = pair.second
        val z = resolveZ(actor)
        return Vec2(x, z) to direction
    }

    protected open fun onEnter() {

    }

    protected open fun onExit() {

    }

    fun setOffset(value: Vec2) {
        xOffset = value.components[0]
        zOffset = value.components[1]
    }

    fun applyTo(actor: ArenaActor) {
        // The level is set first, because setLevelId moves worldZ to the level's baseY and the NaN
        // z of a level-only target relies on that. Without a position, only a nonzero direction is
        // applied. An ignoreZ target additionally places the actor just off the viewport, on the
        // side opposite its current direction.
        if (levelId != ArenaLayout.BaseId.DEFAULT.undefined) {
            actor.setLevelId(levelId)
        }
        if (hasPosition()) {
            val pos = getResolvedPosition(actor)
            actor.worldX = pos.first.components[0]
            if (!pos.first.components[1].isNaN()) {
                actor.worldZ = pos.first.components[1]
            }
            actor.direction = pos.second
        } else {
            if (direction != 0) {
                actor.direction = direction
            }
            if (ignoreZ) {
                if (!z.isNaN()) {
                    actor.worldZ = z
                }
                actor.worldX = actor.getOffViewportWorldX()
            }
        }
    }

    /**
     * The cases are tried in order: keepDirection, then a fixed direction, then no offsets, then
     * the nearer offset side. For example, with base 300, no offsets and the actor at x 100, the
     * result is (300, 2) because the actor is left of the base. With offsets [-40, 40], leftX is
     * 260 and rightX is 340. The actor at 100 is nearer 260, so the result is (260, 2). Equal
     * distances pick the right side, direction 1.
     */
    fun resolvePosition(actor: ArenaActor): Pair<Float, Int> {
        val currentX = actor.worldX
        val offsets = offsets
        val baseX = getBaseX(actor.arena.navGraph)
        check(!baseX.isNaN()) { "resolvedX is NaN" }
        // keepDirection wins over the target's own direction.
        if (keepDirection) {
            return (baseX + getOffsetFor(actor.direction)) to actor.direction
        }
        if (direction != 0) {
            return (baseX + getOffsetFor(direction)) to direction
        } else if (offsets == null) {
            val d = if (currentX < baseX) 2 else 1
            return (baseX) to d
        } else {
            val leftX = baseX + offsets[0]
            val rightX = baseX + offsets[1]
            if (abs(currentX - leftX) < abs(currentX - rightX)) {
                return leftX to 2
            } else {
                return rightX to 1
            }
        }
    }

    fun setProvider(provider: (() -> Script?)?) {
        this.provider = provider
    }

    fun getProvided(): Script? {
        // A provider that returns null falls through to createDefault and then to getOwner.
        provider?.invoke()?.let { provided -> return provided }
        return createDefault() ?: getOwner()
    }

    protected open fun createDefault(): Script? {
        return null
    }

    /** The scene the target belongs to (GrandpaSunbatheScene's pose), run there when nothing else is provided. */
    open fun getOwner(): Script? = null

    fun hasPosition(): Boolean {
        // ignoreZ makes hasPosition false whatever else is set, which sends applyTo into its
        // off-viewport branch.
        return !ignoreZ && (nodeId != -1 || !x.isNaN() || !z.isNaN() || levelId != ArenaLayout.BaseId.DEFAULT.undefined)
    }

    override fun toString(): String {
        return "Target, nodeId=$nodeId, x=$x, z=$z, levelId=${levelId.getName()}, xOffset=${xOffset}, zOffset=${zOffset}"
    }

    fun hasLevelWithoutZ(): Boolean {
        // This is true for a target with a level and an x but no explicit z. Its depth comes from
        // the level's baseY.
        return levelId != ArenaLayout.BaseId.DEFAULT.undefined && !x.isNaN() && z.isNaN()
    }

    fun getNodeId() = nodeId

    class ArenaTargetIgnoreZ : ArenaTarget() {
        init {
            ignoreZ = true
        }
    }

    fun isMovingToward(actor: ArenaActor): Boolean {
        val resolvedTargetX = getResolvedX(actor.arena.navGraph, actor.direction)
        val dx = resolvedTargetX - actor.worldX
        // The result is true when the target's x lies on the side that getSignOf gives for the
        // actor's direction. For a sign of +1, a target at 500 and an actor at 400 give true.
        return DirectionUtil.getSignOf(actor.direction) * dx > 0f
    }

    fun enter() {
        onEnter()
    }

    // the cat's targets (TargetCatMilkBowl) set themselves up in the setter form
    @JvmName("assignOffsets")
    fun setOffsets(value: Array<Float>?) {
        offsets = value
    }

    @JvmName("assignNodes")
    fun setNodes(value: Array<ArenaTargetNode>) {
        nodes = value
    }

    @JvmName("assignSnapped")
    fun setSnapped(value: Boolean) {
        snapped = value
    }

    /** The actor keeps the direction it comes with when it arrives (the cat at the milk bowl): the offset of its own direction is taken. */
    var keepDirection = false
        private set

    fun setKeepDirection(value: Boolean) {
        keepDirection = value
    }

    // the mice's targets (MouseSpawner)
    fun isIgnoringZ(): Boolean = ignoreZ

    @JvmName("assignZ")
    fun setZ(value: Float) {
        z = value
    }

    fun exit() {
        onExit()
    }

    companion object ArenaTargetHelper {
        fun resolveNodeX(arenaActor: ArenaActor, target: ArenaTarget): Float {
            // Unlike getResolvedX, the per-direction offset is added only in the node case. A
            // plain x is returned as it is.
            val x = if (target.getNodeId() != -1) {
                arenaActor.arena.navGraph.getNode(target.getNodeId()).pos.components[0] + target.xOffset + target.getOffsetFor(arenaActor.direction)
            } else {
                check(!target.x.isNaN())
                target.x
            }
            return x
        }

    }

}
