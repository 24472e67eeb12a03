/*
 * Scripts a bug drifting over the grass. Each think step queues one fly loop, then either a turn,
 * a dip into the grass with a random idle, or nothing. A turn or a dip limits that flight to 100
 * units, so the follow-up runs soon after; otherwise the flight has no limit. respawn puts the bug
 * behind the edge it flies away from, at a random height and with a new speed. A flight reporting
 * offscreen queues a respawn.
 */
package app.bug

import actor.actions.RespawnAction
import script2.Script
import app.physics2.ActionRequest
import app.physics2.Command
import app.random.RandomSource
import app.random.RandomUtil
import app.util.CacheBuster
import app.util.DirectionUtil
import app.util.FloatRange

class GrassBug: BugBase() {
    private var speed3 = grassSpeed.min

    override fun onThink() {
        val shouldGoDown = isNearGround() && RandomSource.Default.nextFloat() < 0.5f
        // Turning is only possible when not going down, so at most one follow-up is queued.
        var shouldTurn = !shouldGoDown && RandomSource.Default.nextFloat() < 0.3f
        var maxDistance = if (shouldGoDown || shouldTurn) 100f else Float.NaN
        val a = FlyLoopAnimation(speed3)
        a.maxDistance = maxDistance
        a.events.add { command: Command -> handleOffscreen(a, command) }
        addAction(a)

        if (shouldTurn) {
            addAction(ActionRequest("turn"))
            // The callback mirrors the direction after the turn action is queued.
            addCallback({ script: Script -> turnAround(script)})
            return
        }

        if (shouldGoDown) {
            addAction(ActionRequest("grass_down"))
            addAction(ActionRequest(RandomUtil.pickRequired(grassIdleNames)))
            addAction(ActionRequest("grass_up"))
        }
    }

    private fun handleOffscreen(a: FlyLoopAnimation, command: Command) {
        if (a.status == "offscreen") {
            addAction(RespawnAction())
        }
    }

    private fun turnAround(script: Script) {
        actor.direction = DirectionUtil.mirrorDirection(actor.direction)
    }

    private val floorY: Float
        get() = arena.landscapeController.bounds.max - arena.landscapeController.offset

    private fun isNearGround(): Boolean {
        // Near ground is the band from floorY - 100 to floorY, so floorY 500 accepts worldZ from
        // 400 to 500.
        return bug.worldZ <= floorY && bug.worldZ >= floorY - 100
    }

    override fun release() {
        bug.dispose()
    }

    override fun respawn() {
        bug.name = "bug"
        bug.activate()
        val airRange = FloatRange(floorY - 300f, arena.landscapeController.bounds.max + 100f)
        bug.worldY = -70f
        bug.worldZ = airRange.pickRandom()
        bug.direction = DirectionUtil.getDefaultDirection()
        // Only bugs spawned more than 100 below floorY get an extra random worldY drop of up to
        // 300.
        if (bug.worldZ < floorY - 100) {
            bug.worldY -= RandomSource.Default.nextFloat() * 300f
        }
        speed3 = RandomUtil.lerp(grassSpeed)
        val edgeSpawnDistance = RandomSource.Default.nextFloat()
        // The start lies beyond the edge opposite the facing direction, up to 450 units out: edge
        // 0, sign 1 and factor 0.5 give x = -225.
        bug.worldX = arenaActor.getEdgeX(DirectionUtil.mirrorDirection(actor.direction)) - DirectionUtil.getSignOf(actor.direction) * 450f * edgeSpawnDistance
    }

    companion object {
        private val grassSpeed = FloatRange(.13f)
        private val grassThreshold = 0.3f
        private val grassIdleNames = app.cache.NameHasher.names("grass_idle", 2, 1)
    }
}
