/*
 * Occasionally picks an intermediate stop on the way to an ArenaTarget and returns it as a new
 * active, stay-put target on the same level, or null to keep walking.
 */
package animal

import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import report.ErrorReporter
import app.random.RandomSource
import app.util.AdsState
import app.util.DirectionUtil
import kotlin.math.abs
import kotlin.math.max

class StopTargetFinder(private val script: ScriptArenaActor) {
    private var stopChance = .1f

    val actor: ArenaActor
        get() = script.arenaActor

    fun findStopTarget(target: ArenaTarget): ArenaTarget? {
        // A stop is made on stopChance of the calls (one in ten); otherwise the walk goes on to its target.
        if (RandomSource.Default.nextFloat() >= stopChance) return null
        // With stopChance 0.1, maxRandomStopDx is 200 / 0.1 = 2000, so dx lies between 50 and
        // 2000; a draw of 0.5 gives 50 + 1950 * 0.5 = 1025 units in the actor's facing.
        val maxRandomStopDx = if (stopChance > .02) 200f / stopChance else 1000f
        val minRandomStopDx = 50f
        val dx = minRandomStopDx + max(0f, maxRandomStopDx - minRandomStopDx) * RandomSource.Default.nextFloat()
        val x = actor.worldX
        var z = actor.worldZ
        val stopX = x + DirectionUtil.getSignOf(actor.direction) * dx
        if (abs(stopX) > 20000) {
            ErrorReporter.putFloat("stopChance", stopChance)
            ErrorReporter.putFloat("maxRandomStopDx", maxRandomStopDx)
            ErrorReporter.putFloat("x", x)
            ErrorReporter.putFloat("dx", dx)
            error("ArenaTarget.x is out of bounds")
        }
        // Targets with a z get a stop only when at least 250 units away and when the stop does not
        // pass them.
        if (!target.ignoreZ && !target.hasLevelWithoutZ()) {
            val targetX = target.getResolvedX(script.arenaActor.arena.navGraph, actor.direction)
            val targetZ = target.resolveZ(actor)
            val targetDx = targetX - x
            if (abs(targetDx) < 250) {
                // too close to target to make a stop.
                return null
            }
            if (dx > abs(targetDx)) {
                // can't make stop, ray goes over target
                return null
            }

            // z is interpolated toward the target: x 0, z 100, target at 1000 with z 300 and stopX
            // 500 give 100 + 500 * 200 / 1000 = 200. Above 2000 the actor's z is kept, the values
            // are logged, and it throws only while a banner is shown.
            val stopZ = if (z == targetZ) z else (z + (stopX - x) * (targetZ - z) / targetDx)
            if (stopZ > 2000) {
                ErrorReporter.putFloat("stopZ", stopZ)
                ErrorReporter.putFloat("x", x)
                ErrorReporter.putFloat("z", z)
                ErrorReporter.putFloat("targetX", targetX)
                ErrorReporter.putFloat("targetZ", targetZ)
                ErrorReporter.putString("actor.name", actor.name)
                ErrorReporter.log("Unexpectedly large stopZ")
                check(!AdsState.bannerShown) {"Unexpectedly large stopZ"}
            }
            else z = stopZ
            val result = ArenaTarget(stopX, z)
            result.setLevelId(target.getLevelId())
            result.ignoreZ = target.ignoreZ
            result.isActive = true
            result.stayPut = true
            return result
        } else {
            // Targets without a z get a stop with NaN z.
            val result = ArenaTarget(stopX, Float.NaN)
            result.setLevelId(target.getLevelId())
            result.ignoreZ = target.ignoreZ
            result.isActive = true
            result.stayPut = true
            return result
        }
    }
}
