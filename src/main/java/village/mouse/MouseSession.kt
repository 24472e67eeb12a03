/*
 * Plans a mouse's actions in an arena. onInit places the mouse, applies the start target and picks
 * an optional destination, targetX. Each onThink then queues either a short walk step, often
 * followed by a pause or a sniff, or a final move to targetX that ends with the hole exit
 * animation. onDispose disposes the mouse.
 */
package village.mouse

import actor.actions.MoveAction
import actor.actions.WaitAction
import app.arena.ArenaSession
import app.arena.ArenaTarget
import app.random.RandomSource
import app.random.RandomUtil
import kotlin.math.max

class MouseSession(private val start: ArenaTarget) : ArenaSession(name = "mouse_session") {
    // NaN when the mouse has no planned destination
    private var targetX = Float.NaN

    init {
        setNeedsSetup(true)
    }

    private fun leaveHole() {
        addPlay(name = "out")
        addAction(WaitAction())
    }

    /**
     * When targetX is NaN the move is still queued, but no exit animation follows.
     */
    private fun alertAndRun() {
        addPlay(name = "walk_alert")
        val action = MoveAction(targetX)
        action.setForce(true)
        action.setAnimation("run")
        addAction(action)
        if (targetX.isNaN()) {
            return
        }
        leaveHole()
    }

    fun getMouse(): Mouse = getActor() as Mouse

    /**
     * Half the time there is no destination. Otherwise the point starts off-viewport in the facing
     * direction, is pulled back by projected scale * 250, and then a random fraction of the gap is
     * taken. For example, worldX 100, sign +1, point 600 and fraction 0.5 give 350. The max call
     * keeps the result from falling behind the mouse, so a point behind it gives 100.
     */
    fun computeTargetX(): Float {
        if (RandomSource.Default.nextFloat() < 0.5f) {
            return Float.NaN
        }
        val mouse = getMouse()
        var destinationX = mouse.getOffViewportWorldX(mouse.direction)
        destinationX -= mouse.getProjectedScale() * 250f * mouse.directionSign
        val distance = (destinationX - mouse.worldX) * RandomSource.Default.nextFloat()
        return mouse.worldX + mouse.directionSign * max(0.0f, mouse.directionSign * distance)
    }

    override fun onThink() {
        val stepSize = RandomUtil.lerp(50f, 300f)
        // A step is walked 98% of the time, as long as targetX is not below the step's end point.
        if (RandomSource.Default.nextFloat() >= 0.02f &&
            (targetX.isNaN() || !(targetX - (getActor().worldX + getActor().directionSign * stepSize) < 0.0f))) {
            val speed = RandomUtil.lerp(1.0f, 2.0f)
            getMouse().getWalkAnimation().setSpeed(speed)
            val targetX = getActor().worldX + getActor().directionSign * stepSize
            val walkAction = MoveAction(targetX)
            walkAction.setFaceTarget(true)
            walkAction.setForce(true)
            walkAction.setAnimation("walk")
            walkAction.setSpeed(speed)
            addAction(walkAction)
            if (RandomSource.Default.nextFloat() < 0.4f) {
                RandomUtil.selectRequiredPair(
                    0.5f to { addDelay(RandomSource.Default.nextLong(500L, 2000L)) },
                    0.2f to { addPlay(name = "walk_sniff") }
                )()
            }
            return
        }
        // Without a destination the mouse always runs on alert; with one, half the time it still
        // does.
        if (targetX.isNaN() || RandomSource.Default.nextFloat() < 0.5f) {
            alertAndRun()
            return
        }
        val walkAction2 = MoveAction(targetX)
        walkAction2.setForce(true)
        walkAction2.setAnimation("walk")
        addAction(walkAction2)
        leaveHole()
    }

    override fun onDispose() {
        getMouse().dispose()
    }

    override fun onInit() {
        getMouse().name = "mouse"
        getMouse().activate()
        getContainer().addChild(getMouse())
        applyTarget(start)
        targetX = computeTargetX()
    }
}
