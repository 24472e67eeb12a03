/*
 * Drives a cat through alternating walk and sit phases. onActivate registers a boundary listener
 * and starts a walk that runs a ZWalkScript sub-script. onUpdate counts down the walk, turn and
 * sit timers and turns the cat at random. It ends a walk by setting a small targetX and, once that
 * target reads NaN, switches to sitting. While the cat sits, an expired timer mirrors its
 * direction, swaps the sit pose or starts a new walk. A tap forces a walk toward the far edge of
 * Cat.walkRange, and crossing minX or maxX in the facing direction finishes the script.
 */
package cat

import app.random.RandomSource
import app.random.RandomUtil
import app.creature.ActorScript
import app.creature.ZWalkScript
import app.util.DirectionUtil
import app.util.FloatRange
import rs.core.event.ChangeListener

class BrowseScript(cat: Cat) : ActorScript(cat) {
    companion object {
        /**
         * These delays are reduced by the time passed to onUpdate, so they share its units.
         */
        private val walkDelayRange = FloatRange(1000f, 60000f)
        private val sitDelayRange = FloatRange(500f, 15000f)
        private val turnDelayRange = FloatRange(1000f, 15000f)
    }

    // 0 - idle, 1 - walking, 2 - sitting
    private var state = 0

    @JvmField
    var minX: Float = 0f
    @JvmField
    var maxX: Float = 0f

    // -1 means the timer is not running
    private var walkTimer = -1f
    private var sitTimer = -1f
    private var turnTimer = -1f
    private var armed = false

    private var walkTask: ZWalkScript? = null
    private val actor: Cat get() = creature as Cat

    /**
     * Only the side the cat faces is checked, so a cat past maxX that faces left keeps going.
     */
    private val boundaryListener = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            val direction = actor.directionSign
            if (direction > 0 && actor.worldX > maxX || direction < 0 && actor.worldX < minX) {
                onBoundaryHit()
            }
        }
    }

    private fun onAnyMotionEnded() {
        state = 2
        actor.bodyInstance.setTrackName("default")
        actor.bodyInstance.selectArmature(if (RandomSource.Default.nextFloat() < 0.5f) "SitUp" else "SitDown")
        sitTimer = sitDelayRange.pickRandom()
    }

    private fun startWalking() {
        state = 1
        armed = false
        val task = ZWalkScript(actor)
        walkTask = task
        actor.targetX = actor.size
        // Each walk gets fresh random walk and turn delays, and armed stays false until the walk
        // delay runs out.
        walkTimer = walkDelayRange.pickRandom()
        turnTimer = turnDelayRange.pickRandom()
        runSubScript(task)
    }

    private fun onBoundaryHit() {
        finish()
    }

    /**
     * Nudges targetX by one eighth of walkRange, scaled. With range 0.02 to 0.12 and scale 1, the
     * step is 0.0125 and the result is clamped to 0.02..0.12. The sign comes from a coin flip
     * compared with whether size is below scale * 0.04.
     */
    private fun turnAround() {
        val range = Cat.walkRange
        val step = (range.max - range.min) / 8f
        val x = actor.size
        val side = (x - actor.scale * 0.04f) < 0
        var dx = if (side == (RandomSource.Default.nextFloat() < 0.5f)) -step else step
        dx *= actor.scale
        val min = range.min * actor.scale
        val max = range.max
        actor.targetX = minOf(max * actor.scale, maxOf(min, actor.size + dx))
    }

    /**
     * A tap while sitting restarts walking, and in every state size and target jump to
     * walkRange.max * scale.
     */
    fun onTapped() {
        if (state == 2) {
            startWalking()
        }
        val towardEdge = Cat.walkRange.max * actor.scale
        actor.setSizeValue(towardEdge)
        actor.targetX = towardEdge
        actor.setTargetX(towardEdge)
    }

    /**
     * Only a walk drops back to idle, so a sitting state survives deactivation.
     */
    override fun onDeactivate() {
        if (state == 1) state = 0
        actor.onControlPoint.removeListener(boundaryListener)
    }

    override fun onActivate() {
        actor.onControlPoint.addListener(boundaryListener)
        startWalking()
    }

    override fun onUpdate(time: Long) {
        if (state == 1) {
            // Once the walk delay is spent and the walk is armed, the script waits for targetX to
            // become NaN before it starts walkTask and sits.
            if (walkTimer == -1f) {
                if (armed) {
                    if (actor.targetX.isNaN()) {
                        checkNotNull(walkTask).start()
                        onAnyMotionEnded()
                    }
                }
            } else {
                walkTimer -= time.toFloat()
                // On expiry the walk is armed and steered to scale * 0.02, and from then on the
                // turn timer stops counting.
                if (walkTimer < 0f) {
                    walkTimer = -1f
                    armed = true
                    actor.setSizeValue(actor.size)
                    actor.targetX = actor.scale * 0.02f
                }
            }
            if (!armed) {
                turnTimer -= time.toFloat()
                if (turnTimer < 0f) {
                    turnAround()
                    turnTimer = RandomUtil.valueInRange(turnDelayRange)
                    return
                }
            }
        } else if (state == 2) {
            if (sitTimer == -1f) return
            sitTimer -= time.toFloat()
            // A 10% roll mirrors the direction. Of the remaining 90%, 20% (18% overall) toggles
            // between SitUp and SitDown, and the other 72% starts walking. The first two outcomes
            // rearm the sit timer.
            if (sitTimer < 0f) {
                sitTimer = -1f
                if (RandomSource.Default.nextFloat() < 0.1f) {
                    actor.direction = DirectionUtil.mirrorDirection(actor.direction)
                    sitTimer = sitDelayRange.pickRandom()
                } else if (RandomSource.Default.nextFloat() < 0.2f) {
                    val armature = actor.bodyInstance
                    val ca = armature.currentArmature
                    armature.selectArmature(if (ca != null && ca.name == "SitDown") "SitUp" else "SitDown")
                    sitTimer = sitDelayRange.pickRandom()
                } else {
                    startWalking()
                }
            }
        }
    }
}
