/*
 * Moves an actor toward a destination: a fixed XZ point, an x whose height follows the ground, or
 * a navigation node plus an offset, while keeping its walk animation and facing matched to the
 * move. start() must run first. It captures the start position and its screen projection and picks
 * a compass direction rounded to 45°. It then either plays the move animation at once or first
 * plays a flip animation whose completion restarts it. Each update() then ends the move on
 * arrival, on a stop that lands on a cycle mark, or when the base track stops. Locked actors are
 * stepped directly along x or across the screen, and the others are pushed by a ground force.
 * Frame-limited moves instead derive their finish point from the animation's step length and end
 * after a set number of half cycles.
 */
package actor.actions

import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.ArenaLayout
import app.arena.ArenaTarget
import app.arena.CompassHelper
import app.geometry.BezierMath
import app.geometry.Vec2
import report.ErrorReporter
import app.physics2.Command
import app.util.AdsState
import app.util.DirectionUtil
import grandma.GrandmaActor
import grandpa.GrandpaActor
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import village.AnimationActions
import village.VillageActor
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.min

open class MoveAction : Command {
    /**
     * Unit XZ vector from the start toward the destination, or ±x by facing when there is none;
     * set in start() and used only to aim the ground force of unlocked actors.
     */
    protected lateinit var worldOrt: Vec2
    private var prevFrame = 0
    /**
     * Move direction in degrees, rounded to the nearest 45° from the move vector, or the actor's
     * track angle when there is no destination.
     */
    private var direction = 0
    private var paused = false
    /**
     * -1 means the move is ended by distance; any other value is the number of half animation
     * cycles to walk (see updateWithFrames).
     */
    private var frameLimit = -1
    /**
     * Frame the base track was started at, so that frame-limited progress is counted from it.
     */
    private var startFrame = 0
    private var timeScale = 1f
    private var turnEnabled = true
    private var keepCurrentAnim = false
    private var variant: String? = null

    private var pathProvider: ArenaTarget? = null

    /**
     * Screen-space start, finish and current point for moves that run across the screen;
     * viewFinish is set only when there is a destination or by startMoveAnim.
     */
    private lateinit var viewStart: Vec2
    private lateinit var viewFinish: Vec2
    private lateinit var viewPos: Vec2
    private var loops = false
    private var stopTracks = false
    private var alignOnTurn = true
    private var finishWhenDone = false
    private var exitedOffscreen = false
    private var allowFlip = false
    private var hasTurned = false
    /**
     * Track progress in cycles at the last cycle mark crossedCycle reported; start() resets it to
     * the smallest positive float.
     */
    private var lastCycle = 0f
    private var useWorldPos = false
    private var offsetScale = 0f
    /**
     * XZ point the move starts from, with y holding z; captured in start() and used for
     * interpolation and progress ratios.
     */
    private var startPos = Vec2(0f)
    /**
     * -1 means no node; otherwise the navigation node whose position plus offset is the
     * destination, and which completeMove assigns to the script.
     */
    private var finishNode: Int = -1
    private var offset = Vec2()
    private val scriptName = "move"

    /**
     * Height is taken from the level's ground only when the actor is on a level and the finish
     * point gives no explicit z.
     */
    private fun isTrackingZ(): Boolean {
        return actor.levelIdValue != ArenaLayout.BaseId.DEFAULT.undefined && !hasFinishPos
    }

    fun getFinishNode(): Int = finishNode

    /**
     * finishPos takes precedence over finishNode. A NaN y in finishPos means the z comes from the
     * level's base height, or else from the actor's current z.
     */
    val destination: Vec2
        get() {
            val fp = finishPos
            if (fp != null) {
                if (fp.y.isNaN()) {
                    // No explicit z: follow the ground the actor stands on
                    if (actor.levelIdValue != ArenaLayout.BaseId.DEFAULT.undefined) {
                        return Vec2(fp.x, actor.getLevel().baseY)
                    }
                    return Vec2(fp.x, actor.worldZ)
                }
                return fp
            }
            if (finishNode == -1) {
                // Reading the destination when neither a point nor a node is set is an error, so
                // callers check hasDestination() first.
                throw IllegalStateException("No destination")
            }
            return actor.navigation.getNode(finishNode).pos.plus(offset)
        }

    /**
     * A finishPos with a NaN x counts as no destination even when a node is also set, because
     * finishPos is checked first.
     */
    fun hasDestination(): Boolean = if (finishPos != null) !finishPos!!.x.isNaN() else finishNode != -1

    fun setTimeScale(f: Float) {
        timeScale = f
    }

    fun setAlignOnTurn(r: Boolean) {
        alignOnTurn = r
    }

    fun setAllowFlip(u: Boolean) {
        allowFlip = u
    }

    fun setUseWorldPos(x1: Boolean) {
        useWorldPos = x1
    }

    fun setFinishNode(j: Int) {
        finishNode = j
    }

    private var finishPos: Vec2? = null

    fun setFinishPos(i: Vec2?) {
        finishPos = i
    }

    fun setOffset(k1: Vec2) {
        offset = k1
    }

    fun setFrameLimit(i: Int) {
        frameLimit = i
    }

    fun setFinishWhenDone(s: Boolean) {
        finishWhenDone = s
    }

    fun setStopTracks(q: Boolean) {
        stopTracks = q
    }

    fun setLoops(p1: Boolean) {
        loops = p1
    }

    fun setVariant(s: String?) {
        variant = s
    }

    // a move that keeps the actor's facing (MoveByAction)
    fun setTurnEnabled(b: Boolean) {
        turnEnabled = b
    }

    constructor() : super() {}
    /**
     * Builds a move to an explicit point; its x must be a number.
     */
    constructor(finishPos: Vec2) {
        this.finishPos = finishPos
        check(!finishPos.x.isNaN())
    }

    /**
     * Builds a move along x only: the NaN y makes destination take its z from the ground.
     */
    constructor(f: Float) {
        finishPos = Vec2(f, Float.NaN)
    }

    constructor(finishNode: Int) {
        this.finishNode = finishNode
    }

    /**
     * Builds a move to a node, shifted by offset in world XZ.
     */
    constructor(i: Int, offset: Vec2) : this(i) {
        this.offset = offset
    }

    /**
     * Reports true on the first update past each half-cycle and each whole-cycle mark of the
     * track. Example, starting from lastCycle ≈ 0: t = 0.3 gives false, t = 0.6 gives true and
     * stores 0.6, t = 0.8 gives false (dc = 0.6), t = 1.1 gives true (dc = -0.4), and t = 1.6
     * gives true again (dc = 0.1, fraction 0.6).
     */
    private fun crossedCycle(entry: SpineTrackEntry): Boolean {
        val t = entry.trackTime / entry.trackDuration
        val c = floor(t)
        val t1 = t - c
        val dc = lastCycle - c
        if (dc < 0 && t1 >= 0 || dc < 0.5f && t1 >= 0.5f) {
            lastCycle = t
            return true
        }
        return false
    }

    /**
     * Image-space vector from the captured start to the destination; it does not shrink as the
     * actor moves, so facing and animation choice stay fixed for the whole move.
     */
    private fun getMoveVec(): Vec2 {
        return script.getImageDelta(startPos, destination)
    }

    private fun getNormalizedMove(): Vec2 {
        return getMoveVec().normalized()
    }

    private val hasFinishPos get() = finishPos?.y?.isNaN() == false
    /**
     * Facing as a sign of x motion. Village actors moving along a vertical compass direction keep
     * the script's direction2, because x motion there says nothing about facing.
     */
    private val facingDirection: Int
        get() {
            if (!hasDestination())  return actor.direction
            return if (script.actor is VillageActor) {
                if (CompassHelper.INSTANCE.isVertical(direction)) script.direction2 else DirectionUtil.signOf(getMoveVec().x)
            } else {
                DirectionUtil.signOf(getMoveVec().x)
            }
        }

    /**
     * Ending for arrival and exit. With world positioning the actor is snapped to the destination
     * and its velocity is zeroed, and the node is recorded before finish().
     */
    private fun completeMove() {
        if (useWorldPos) {
            script.actor.setWorldPositionXZ(destination)
            val velocity = script.scriptCommands.velocity
            velocity.x = 0f
            velocity.y = 0f
            velocity.z = 0f
        }
        if (finishNode != -1) {
            script.setNode(finishNode)
        }
        // Clears the second (hand) track that playAnim and startMoveAnim start for these actors,
        // so no carry pose lingers after the move.
        if (actor.isEndAnimation() || actor is GrandmaActor) {
            actor.trackNames[1] = ""
            actor.trackEntries[1] = null
            actor.spineObject.state.setEmptyAnimation(1, 0f)
        }
        if (stopTracks) {
            val entry = actor.trackEntries[0]
            entry?.stop()
            if (actor.isEndAnimation() || actor is GrandmaActor) {
                val entry1 = actor.trackEntries[1]
                entry1?.stop()
            }
        }
        finish()
    }

    /**
     * Steps x by the actor's move speed, signed by its direction, over the time step f. It then
     * sets z either from the level's ground height or by interpolating between the start and
     * destination heights.
     */
    private fun moveLinear(f: Float) {
        script.scriptCommands.moveX(f, actor.moveSpeed * DirectionUtil.getSignOf(actor.direction))
        if (isTrackingZ()) {
            actor.worldZ = actor.getLevel().getHeightAt(actor.worldX)
            return
        }
        if (hasDestination()) {
            // Z is interpolated by x progress. Example: start (0, 10), destination (100, 30) and
            // worldX 50 give a fraction of 0.5, so z is 20. The fraction is clamped to [0, 1]; an actor
            // still on a destination's x that is its start's (0 / 0) has come all the way.
            val worldXFrac = (actor.worldX - startPos.x) / (destination.x - startPos.x)
            actor.worldZ = startPos.y + (destination.y - startPos.y) * (if (worldXFrac.isNaN()) 1f else worldXFrac.coerceIn(0f, 1f))
        }
    }

    /**
     * Advances the current screen point by the per-direction view step scaled by f, then measures
     * progress as a fraction of the screen start-to-finish distance. Example: start (0,0), finish
     * (0,200), new point (0,100) gives 0.5. With world positioning the actor is placed at 0.5
     * along the world start-to-destination line; otherwise the screen point is unprojected. A
     * fraction of 1 or more completes the move.
     */
    private fun moveAlongView(f: Float) {
        val projector = actor.requireProjector()
        var position = script.arenaActor.getViewStep(direction)
        position = viewPos.plus(position.scale(f))
        val fullDist = position.minus(viewStart).length
        val deltaFrac = fullDist / viewFinish.minus(viewStart).length
        viewPos = position
        if (useWorldPos) {
            actor.setWorldPositionXZ(startPos.plus(destination.minus(startPos).scale(deltaFrac.coerceIn(0f, 1f))))
        } else {
            actor.setWorldPositionXZ(projector.toWorldPoint(position))
        }
        if (deltaFrac >= 1) {
            completeMove()
        }
    }

    /**
     * Only omnidirectional actors that are not moving horizontally travel across the screen; all
     * other moves step along x.
     */
    private fun moveStep(f: Float) {
        if (script.arenaActor.useOmnidirectionalMovement) {
            if (CompassHelper.INSTANCE.isHorizontal(direction)) {
                moveLinear(f)
                return
            } else {
                moveAlongView(f)
                return
            }
        }
        moveLinear(f)
    }

    /**
     * Chooses and plays the move animation in fallback order: pose-set head animation, explicit
     * animation name, resolved walk (replaced by a directional one for omnidirectional actors when
     * it exists), then walk_normal/walk_flip, then the bounds animation. fullName only gathers
     * context for the exception raised when every choice is missing.
     */
    private fun playMoveAnim() {
        val aCmd = script.arenaActor
        var fullName = "\ncmd=${getName()}\nmoveMode=${script.arenaActor.currentBaseAnimation}" +
            "\nrenderer=${actor.stage?.renderer?.name}\nactor=${script.actor.name}" +
            "\ndisposed=${script.arenaActor.isDisposed}" +
            "\nskeleton=${script.arenaActor.spineObject.getStringHash()}\nhandle=${script.arenaActor.spineObject.skeletonHandle}" +
            "\nisLoaded=${script.arenaActor.spineObject.isLoaded}" +
            "\nuseOmnidirectionalMovement=${script.arenaActor.useOmnidirectionalMovement}"

        val wingItem = script.arenaActor.poseSet

        // Village actors with pose-set settings play their head-direction animation and are marked
        // as running a custom animation, skipping facing updates.
        if (aCmd is VillageActor && wingItem?.settings != null) {
            val animName = aCmd.resolveAnimationName(aCmd.getHeadDirectionName())
            script.actions.playAnimation(0, AnimationData(animName))
            script.setCustomAnimation(true)
            return
        }
        animationName?.let {
            playAnim(it)
            return
        }
        var animName = script.arenaActor.resolveAnimationName(script.arenaActor.walkAnimationName)
        fullName += "\ntrying #1 animName=\"$animName\"..."

        if (script.arenaActor.useOmnidirectionalMovement) {
            val dir = getMoveVec().normalized()
            val yFun = dir.y > -.1f
            // radians to degrees
            val nAnimName1 = (script as? AnimationActions)?.getAnimationName(acos(abs(dir.x)) * 57.29578f, yFun)
                ?: aCmd.resolveAnimationName(CompassHelper.INSTANCE.getDirectionName(direction))
            // The angle-based or compass name is used only if the skeleton has it, so the resolved
            // walk name stays as the fallback.
            if (aCmd.spineObject.state.hasAnimation(nAnimName1)) {
                animName = nAnimName1
            }
        }
        if (script.spineObject.state.hasAnimation(animName)) {
            // An empty base track means nothing is playing yet, so the animation starts without
            // first adjusting direction here; playAnim still corrects facing.
            if (script.arenaActor.trackNames[0] == "") {
                playAnim(animName)
                return
            }
            // Grandpa actors are turned by mirroring their current direction when it differs from
            // the target facing, rather than by assigning it.
            if (aCmd is GrandpaActor) {
                if (aCmd.direction != facingDirection) {
                    aCmd.direction = DirectionUtil.mirrorDirection(aCmd.direction)
                }
            } else {
                aCmd.direction = facingDirection
            }
            playAnim(animName)
            return
        }
        fullName += "\nfailed with animName=\"$animName\""

        // Second fallback: a facing-specific walk chosen by direction2 == 1, played with no mix.
        animName = if (script.direction2 == 1) "walk_normal" else "walk_flip"

        fullName += "\ntrying #2 animName=\"$animName\"..."
        if (script.spineObject.state.hasAnimation(animName)) {
            script.actions.playAnimation(0, AnimationData(animName, mix = 0f))
            script.setCustomAnimation(true)
            return
        }
        fullName += "\nfailed with animName=\"$animName\""
        animName = script.arenaActor.boundsAnimation ?: ""
        fullName += "\ntrying #3 animName=\"$animName\"..."
        if (!script.spineObject.state.hasAnimation(animName)) {
            fullName += "\nfailed with animName=\"$animName\""
            // No candidate exists on the skeleton; the message carries every name tried plus actor
            // and skeleton state.
            throw IllegalStateException("${script.actor.name}.setState()" + " Can't find animation to move" + fullName)
        }
        script.actions.playAnimation(0, AnimationData(animName))
        script.setCustomAnimation(true)
    }

    /**
     * Runs when a flip animation ends. On the render thread's controller it mirrors the actor's
     * facing. After a "turn" animation it resets x velocity from speedScale, direction2 and mass,
     * scaling it further for "walk". Then it starts the move animation.
     */
    private fun scheduleFlipFinish(k: MoveAction, ss: Array<String>) {
        val handler: () -> Unit = {
            k.script.arenaActor.direction = DirectionUtil.mirrorDirection(k.script.arenaActor.direction)

            if (ss[0] == k.script.arenaActor.resolveAnimationName("turn")) {
                var v = k.script.scriptCommands.velocity
                // Example: speedScale 4, a positive facing and mass 2 give velocity x = 2 when
                // getSignOf returns 1.
                v.x = k.script.scriptCommands.speedScale * DirectionUtil.getSignOf(k.script.direction2) / k.script.scriptCommands.mass
                if (k.script.arenaActor.currentBaseAnimation == "walk") {
                    v = k.script.scriptCommands.velocity
                    v.x = v.x * (k.script.arenaActor.speedScale * AdsState.speedFactor)
                }
            }
            k.playMoveAnim()
        }
        k.actor.requireStage().renderer.threadController.post(handler)
    }

    private fun replayMove(k: MoveAction) {
        k.playMoveAnim()
    }

    /**
     * Sets facing before playing and always replays after a facing change; an unchanged facing may
     * keep a matching animation already running when keepCurrentAnim is set.
     */
    private fun playAnim(s: String) {
        if (script.actor.direction != facingDirection) {
            script.actor.direction = facingDirection
        } else {
            val entry = script.arenaActor.trackEntries[0]
            val same = entry?.animationName == s && entry!!.isPlaying
            if (keepCurrentAnim && same) {
                return
            }
        }
        val arenaActor = script.arenaActor
        // Loops with no mix, and the non-null requirement makes a failed play an error instead of
        // a silent no-op.
        val entry2 = requireNotNull(script.actions.playAnimation(0, AnimationData(s, isLoop = true, mix = 0f)))
        // Except for running, the new track starts at a frame derived from the actor's raw
        // direction, so the gait phase matches the facing.
        if (arenaActor.currentBaseAnimation != "run") {
            entry2.setFrame(arenaActor.getFrameForTrack(entry2, arenaActor.rawDirection))
        }
        // These actors also play a looped hand track named from the last path segment of s and
        // their carry suffix, aligned the same way; a null hand entry skips the alignment.
        if (arenaActor.isEndAnimation() || arenaActor is GrandmaActor) {
            val s1 = s.substringAfterLast("/")
            val animator = script.actions
            val handEntry = animator.playAnimation(
                1,
                AnimationData("tracks/hand/$s1/${(arenaActor as VillageActor).getCarryAnimSuffix()}", isLoop = true, mix = 0f)
            ) ?: return
            handEntry.setFrame(arenaActor.getFrameForTrack(handEntry, arenaActor.rawDirection))
        }
        // Applying a zero-time update poses the skeleton at once, before the next frame.
        script.spineObject.update(0f)
    }

    /**
     * Must precede update(). It resolves the destination, captures start data, then either
     * finishes at once for a locked actor already off the viewport, starts a frame-limited move,
     * or plays the move animation, possibly after a flip.
     */
    override fun start() {
        super.start()
        if (!actor.isSpawned) {
            val logData = ErrorReporter
            logData.putString("actor.name", script.actor.name)
            logData.putString("script.id", script.scriptId)
            logData.putBoolean("script.isRunning", script.isRunning)
            logData.putInt("finishNode", finishNode)
            logData.putBoolean("actor.isDisposed", actor.isDisposed)
            val error = IllegalStateException("Actor ${script.arenaActor.name} is not spawned")

            // An unspawned actor is an error only when a banner is shown and the actor is not
            // disposed; otherwise the error is only reported and the move goes on.
            if (AdsState.bannerShown && !actor.isDisposed) {
                throw error
            } else {
                logData.report(error)
            }
        }
        actor.isDirectionForced = false
        // Resets cycle tracking so the first half-cycle mark of this run can be reported.
        lastCycle = Float.MIN_VALUE
        if (variant != null) {
            actor.baseAnimation = variant!!
        }
        // A path target either makes the move end on leaving the viewport (when it ignores z) or
        // supplies the finish point resolved for this actor.
        if (pathProvider != null) {
            val provider = pathProvider!!
            if (provider.ignoreZ) {
                finishWhenDone = true
            } else {
                finishPos = provider.getResolvedPoint(script.arenaActor)
            }
        }
        // A move with no destination that ends at its target (CommandGo's exits) ends as it leaves the view.
        if (endAtTarget && !hasDestination()) finishWhenDone = true
        // Start data is captured before any step: the world start point and its screen projection,
        // with a screen finish only when a destination exists.
        val projector = actor.requireProjector()
        startPos = script.getOffsetPosition()
        viewStart = projector.toScreenPoint(startPos)
        viewPos = viewStart
        if (hasDestination()) {
            viewFinish = projector.toScreenPoint(destination)
        }
        worldOrt = if (hasDestination())
            destination.minus(script.getOffsetPosition()).normalized()
        else
            Vec2(DirectionUtil.getSignOf(script.actor.direction) * 1f, 0f)
        // Example: a move vector of (1, 1) gives atan2 45°, which stays 45 after rounding; (1, 0)
        // gives 0.
        direction = if (hasDestination()) {
            val moveVec = getMoveVec()
            CompassHelper.INSTANCE.roundToNearest45(atan2(moveVec.y, moveVec.x) * 57.29578f)
        } else
            actor.trackAngle
        // A locked actor that should end on leaving the view and already starts outside it on x
        // exits and completes without animating.
        if (actor.isLocked() && finishWhenDone && actor.isOffViewportX()) {
            exitedOffscreen = true
            script.exit()
            completeMove()
            return
        }
        // Frame-limited moves skip turning and the z check and go straight to their own animation
        // start.
        if (frameLimit != -1) {
            startMoveAnim()
            return
        }
        // Any destination z above 2000 is reported with the actor's name and rejected.
        if (hasDestination() && destination.y > 2000) {
            val l = ErrorReporter
            l.putString("actor.name", script.actor.name)
            l.putFloat("z", destination.y)
            throw IllegalStateException("Unexpectedly large z")
        } else {
            script.isPaused = false
            // The offset given with the node is kept; only a random offset replaces it.
            if (offsetScale > 1e-6f) {
                script.isPaused = false
                offset = Vec2.randomVector(offsetScale)
            }
            if (turnEnabled) {
                script.actor.isVisible = true
                // A turn is needed only for a known destination whose facing differs from
                // direction2; with flipping allowed, the move animation is played directly instead
                // of a turn animation.
                val needsTurn = hasDestination() && facingDirection != script.direction2
                val canFlip = (allowFlip || script.isFlipAllowed) && needsTurn
                if (!script.arenaActor.canTurn || !needsTurn || canFlip) {
                    playMoveAnim()
                    return
                }

                val flipEntry: SpineTrackEntry?
                val yFun: Boolean = getNormalizedMove().y > -.1f
                val ang: Float = acos(abs(getNormalizedMove().x)) * 57.29578f
                val nAnimName1 = (script as? AnimationActions)?.getAnimationName(ang, yFun) ?: actor.resolveAnimationName(CompassHelper.INSTANCE.getDirectionName(direction))
                // Flip animations are looked up from the current base track name to the target
                // directional name. The turn plays only when the first exists and a second is
                // given, as a one-shot whose completion resumes the move.
                val flipAnims = script.findFlipAnimations(script.arenaActor.trackNames[0], nAnimName1)
                if (flipAnims != null) {
                    if (script.spineObject.state.hasAnimation(flipAnims[0])) {
                        flipEntry = if (flipAnims.size > 1) {
                            script.actions.playAnimation(0, AnimationData(flipAnims[1], isLoop = false))
                        } else null
                        if (flipEntry != null) {
                            flipEntry.runOnComplete {
                                scheduleFlipFinish(this, flipAnims)
                            }
                            return
                        }
                    } else if (script.isLogging || script.arenaActor.isDebugTracks) {
                        p("=== WARNING: ${script.actor.name}: no full flip animation found from:"
                            + " \"${script.arenaActor.trackNames[0]}\" to \"$nAnimName1\"." +
                            " Animation can look weird")
                    }
                }
                val scriptActor = script.actor
                // Village actors flip by their own routine and restart the move animation when it
                // finishes.
                if (scriptActor is VillageActor) {
                    scriptActor.flipDirection(yFun, nAnimName1) {
                        replayMove(this)
                    }
                }
            }
        }
    }

    /**
     * Starts a frame-limited move on a locked actor. It picks the animation, then sets finishPos
     * to where frameLimit steps at the current time scale end, replacing any earlier destination.
     */
    private fun startMoveAnim() {
        check(actor.isLocked()) { "Check failed." }
        val state: SpineTrackEntry
        val activeCmd = script.arenaActor

        val wingItem = script.arenaActor.poseSet
        // Same preference as playMoveAnim for the name: pose-set head animation, then the
        // compass-direction name for omnidirectional actors, then the walk.
        val pId = if (activeCmd is VillageActor && wingItem?.settings != null) {
            script.setCustomAnimation(true)
            activeCmd.resolveAnimationName(activeCmd.getHeadDirectionName())
        } else if (script.arenaActor.useOmnidirectionalMovement) {
            activeCmd.resolveAnimationName(CompassHelper.INSTANCE.getDirectionName(direction))
        } else {
            script.arenaActor.resolveAnimationName(script.arenaActor.walkAnimationName)
        }
        val entry = script.arenaActor.trackEntries[0]
        val isRunning = entry?.animationName == pId && entry!!.isPlaying
        // The running track is replaced unless keepCurrentAnim is set and the same animation is
        // already playing.
        if (!keepCurrentAnim || !isRunning) {
            entry?.let {
                if (it.isPlaying)
                    it.stop()
            }
            state = requireNotNull(
                script.actions.playAnimation(0, AnimationData(pId, isLoop = true, mix = 0f, timeScale = timeScale))
            )
            startFrame = 0
            if (activeCmd.currentBaseAnimation != "run") {
                startFrame = activeCmd.getFrameForTrack(state, activeCmd.rawDirection)
            }
            state.setFrame(startFrame)
            // The hand track starts on the same frame as the base track so both poses stay in
            // phase.
            if (activeCmd.isEndAnimation() || activeCmd is GrandmaActor) {
                val s = pId.substringAfterLast("/")
                val q = script.actions.playAnimation(
                    1,
                    AnimationData("tracks/hand/$s/${(activeCmd as VillageActor).getCarryAnimSuffix()}", isLoop = true, mix = 0f)
                )
                q?.setFrame(startFrame)
            }
        }
        if (CompassHelper.INSTANCE.isHorizontal(direction)) {
            val duration = activeCmd.primaryTrack.trackDuration
            // Example: a scaled step of 10, frameLimit 4 and timeScale 2 give a move of 10 × 4 / 2
            // = 20 along x; z is kept from finishPos or the start.
            val stepLen = activeCmd.getScaledStep(duration) * frameLimit.toFloat() / timeScale
            val tY = finishPos?.y ?: startPos.y
            val finishPos2 = Vec2(startPos.x + stepLen, tY)
            check(!finishPos2.x.isNaN()) { "Check failed." }
            finishPos = finishPos2
        } else {
            // Off the horizontal, the per-direction screen offset is scaled the same way, added to
            // the projected start and unprojected; viewFinish is updated so moveAlongView measures
            // against it.
            val vec = activeCmd.getOffsetVector(direction, activeCmd.primaryTrack.trackDuration)
            val proj = activeCmd.requireProjector()
            val finishPos2 = proj.toWorldPoint(proj.toScreenPoint(startPos).plus(vec.scale(frameLimit.toFloat() / timeScale)))
            check(!finishPos2.x.isNaN()) { "Check failed." }
            finishPos = finishPos2
            viewFinish = proj.toScreenPoint(finishPos2)
        }
        script.spineObject.update(0f)
    }

    /**
     * Per-update step of a frame-limited move: it moves, then completes once enough half cycles
     * have played or the actor has left the view.
     */
    private fun updateWithFrames(f: Float) {
        check(actor.isLocked()) { "Check failed." }
        moveStep(f)
        val halfFrame = actor.primaryTrack.frameCount / 2

        // Counts half cycles from startFrame. Example: frameCount 20 gives halfFrame 10, so
        // startFrame 4 with frameLimit 1 ends at frame 14; x is then snapped to the destination.
        if ((actor.primaryTrack.currentFrame - startFrame) / halfFrame >= frameLimit) {
            actor.worldX = destination.x
            completeMove()
            return
        }

        if (finishWhenDone && actor.isOffViewportX()) {
            script.exit()
            completeMove()
        }
    }

    /**
     * Estimated seconds left. It is NaN without a destination. Locked actors use the x distance
     * over move speed; others use the XZ distance over step size, speed factor and current speed.
     */
    val remainingTime: Float
        get() {
            if (!hasDestination()) {
                return Float.NaN
            }
            if (actor.isLocked()) {
                return abs(destination.x - actor.worldX) / actor.moveSpeed
            }
            val vec = destination.minus(actor.getWorldPositionXZ())
            val dist = vec.length
            var tDur = script.scriptCommands.velocity.length()
            // At rest the speed falls back to half the walk speed, raised by 1.35 under inertia.
            // Example: walkSpeed 2 gives 1, or 1.35 with inertia. Only a still-zero value yields
            // 0.
            if (abs(tDur - 0) < 1e-6f) {
                tDur = actor.walkSpeed * 0.5f
                if (script.scriptCommands.inertiaMode == SpineActor.InertiaMode.INERTIA) {
                    tDur *= 1.35f
                }
            }
            return if (abs(tDur - 0) < 1e-6f) {
                0f
            } else {
                dist / (actor.stepSize * AdsState.speedFactor * tDur)
            }
        }

    override fun getName(): String = scriptName

    /**
     * Per-frame driver. It checks bounds, clamps the step, and ends on a stopped track or on a
     * stop request at a cycle mark. It then hands frame-limited moves to updateWithFrames, handles
     * arrival or the looping wind-down, and finally moves the actor.
     */
    override fun update(dT: Float) {
        // Positions beyond ±20000 on x or z are reported with context and rejected.
        if (abs(actor.worldX) > 20000f || abs(actor.worldZ) > 20000f) {
            val logger = ErrorReporter
            logger.putString("actor", actor.name)
            logger.putString("script", script.scriptId)
            logger.putFloat("worldX", actor.worldX)
            logger.putFloat("worldZ", actor.worldZ)
            logger.putBoolean("toCheckExit", finishWhenDone)
            logger.putString("view.transform", actor.landscapeView.getTransition().toString())

            throw IllegalStateException("worldX or worldZ is out of bounds")
        }
        // Clamps long frames: a 0.25 s hitch advances only 0.1 s.
        val dt = min(dT, 0.1f)
        // The hook runs before the pause check, so subclasses see every update.
        onUpdate(dt)
        if (paused) {
            return
        }
        val entry = actor.trackEntries[0]
        // A missing or stopped base track ends the move without completeMove's snapping or node
        // assignment.
        if (entry == null || !entry.isPlaying) {
            finish()
            return
        }
        require(entry.timeScale > 0.0001f) { "time scale is 0" }
        // A requested stop ends the move only at a half-cycle or whole-cycle mark, so the walk is
        // not cut mid-step.
        if (stopRequested && crossedCycle(entry)) {
            finish()
            return
        }
        if (frameLimit != -1) {
            updateWithFrames(dt)
            return
        }
        // After arrival on a looping move, the track plays out its last cycle. A walk with a start
        // animation and alignOnTurn completes when the frame crosses the half-cycle point; any
        // other completes when the track does.
        if (hasTurned) {
            val frame = entry.currentFrame
            val halfFrame = entry.frameCount / 2
            if (loops) {
                if (actor.currentBaseAnimation == "walk" && actor.isStartAnimation() && alignOnTurn) {
                    if (prevFrame <= halfFrame && halfFrame <= frame || entry.isComplete) {
                        entry.stop()
                        if (actor.isEndAnimation() || actor is GrandmaActor) {
                            script.spineObject.state.getCurrent(1)?.stop()
                        }
                        completeMove()
                        return
                    }
                } else if (entry.isComplete || !entry.isPlaying) {
                    completeMove()
                    return
                }
            }
            prevFrame = frame
        } else {
            // Arrival is checked here only for moves stepped along x; those stepped across the
            // screen finish inside moveAlongView.
            val omni = script.arenaActor.useOmnidirectionalMovement && !CompassHelper.INSTANCE.isHorizontal(direction)
            if (hasDestination() && !omni) {
                val cv = script.toImageSpace(destination).minus(script.toImageSpace(startPos))
                val dv = script.toImageSpace(script.getOffsetPosition()).minus(script.toImageSpace(startPos))
                // Progress is measured in view space, so a ratio of 1 or more (or NaN for a
                // destination at the start) means the projected destination was reached or passed.
                val dc = dv.length / cv.length
                if (dc >= 1 || dc.isNaN()) {
                    script.scriptCommands.dampApproachZ(dt)
                    if (!loops) {
                        completeMove()
                        return
                    }
                    // Looping moves do not stop on arrival. They mark the turn, stop looping and
                    // wrap track time into one cycle, so the wind-down above sees a single cycle
                    // to finish.
                    hasTurned = true
                    entry.setLoop(false)
                    entry.setTrackTime(entry.trackTime % entry.trackDuration)
                }
            }
        }
        // Locked actors are moved by position each update; others are driven by physics.
        if (actor.isLocked()) {
            moveStep(dt)
            if (finishWhenDone && actor.isOffViewportX()) {
                script.exit()
                completeMove()
                return
            }
        } else {
            val vw: Vec2
            // The force aims along worldOrt at walk speed plus a side push on the perpendicular
            // (-y, x). Example: worldOrt (1,0) and walkSpeed 3 give (3,0) plus (0,1) × sideSpeed ×
            // the sign of direction2.
            val vs = worldOrt.scale(script.arenaActor.walkSpeed)
            vw = worldOrt
            val vu = Vec2(-vw.y, vw.x)
            val fu = script.sideSpeed * DirectionUtil.getSignOf(script.direction2)
            val vv = vs.plus(vu.scale(fu))
            script.scriptCommands.applyGroundForce(vv, script.scriptCommands.mass, dt)
            script.scriptCommands.dampApproachZ(dt)
        }
        // Stored so the next update can detect the half-cycle crossing in the wind-down branch.
        prevFrame = entry.currentFrame
    }

    // Set by RouteToNodeAction/CommandGo; no rule for them is shown: held only (endAtTarget: see start())
    private var exact = false
    private var stop = false
    private var smooth = true
    private var routeStep = false
    private var run = false
    private var facingTarget = true
    private var endAtTarget = false

    fun setExact(b: Boolean) { exact = b }
    fun setStop(b: Boolean) { stop = b }
    fun setSmooth(b: Boolean) { smooth = b }
    fun setRouteStep(b: Boolean) { routeStep = b }
    fun setRun(b: Boolean) { run = b }
    fun setFacingTarget(b: Boolean) { facingTarget = b }
    fun setEndAtTarget(b: Boolean) { endAtTarget = b }

    // the mouse's and the sleigh's moves (MouseSession, MorozRideScene)
    private var force = false
    private var animationName: String? = null

    /** The move goes on whatever stands in its way; what it would skip is shown nowhere: kept only. */
    fun setForce(value: Boolean) {
        force = value
    }

    /** The move plays animation [name] as it is (the mouse's "walk" and "run") in place of its gait's walk. */
    fun setAnimation(name: String) {
        animationName = name
    }

    /** The actor faces its destination (as [setFacingTarget]). */
    fun setFaceTarget(value: Boolean) = setFacingTarget(value)

    /** The move's speed, as a scale of its time ([setTimeScale]). */
    fun setSpeed(value: Float) = setTimeScale(value)

    /** The move is dropped once it ends (the sleigh's ride ticker); kept only, as a command is always dropped. */
    var autoRemove = false

    /** Called on each update of the move with its time step (the sleigh's ride ticker hooks in here). */
    protected open fun onUpdate(dt: Float) {
    }

    /** CommandGo's names for the node and the point. */
    fun setTargetIndex(j: Int) = setFinishNode(j)
    fun setDestination(v: Vec2?) = setFinishPos(v)

    companion object {
        // Builds a move with no destination that walks i half cycles; start() then derives its
        // finish point in startMoveAnim.
        fun create(i: Int): MoveAction {
            val moveAction = MoveAction()
            moveAction.setFrameLimit(i)
            return moveAction
        }
    }
}
