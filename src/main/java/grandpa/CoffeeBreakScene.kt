/*
 * Runs a villager's coffee break at a bench. doStart either places the actor on the bench when
 * flag 1 is set, or queues the walk from home to the bench and the sit. nextAction then plays one
 * weighted random animation from the subclass's buildAnimTracks per call. Once a random delay of
 * 60 to 120 seconds has passed, it queues standing up, walking home, entering home and finishing
 * instead. The bench is navigation node 34 plus benchOffset, and human.nextScript holds the coffee
 * home animations from doStart until doFinish clears it.
 */
package grandpa

import actor.actions.IdleAction
import village.AnimationActions
import village.HomeAnimNames
import village.NewHomeInCommand as HomeInCommand
import village.NewHomeOutCommand as HomeOutCommand
import app.arena.FinishTask
import app.geometry.Vec2
import app.random.ActionSequence
import rs.core.p
import kotlin.random.Random
import app.village.VillagerType
import seating.SeatOffsets

abstract class CoffeeBreakScene(id: String) : AnimationActions(id) {
    /**
     * Drawn once per instance; nextLong excludes its upper bound, so the delay lies in [60000,
     * 120000) ms.
     */
    private var idleDelayMs: Long =
        Random.nextLong(60000L, 120000L)

    /**
     * Recomputed on every read: x comes from the GRANDPA entry of SeatOffsets and z is fixed at
     * 65. getValue throws if that entry is absent.
     */
    val benchOffset: Vec2
        get() {
            val widthAverage = SeatOffsets.getOffsets().getValue(VillagerType.GRANDPA)
            return Vec2(widthAverage, 65f)
        }

    companion object {
    }

    override fun nextAction() {
        // Seconds are scaled to ms before comparing; for example, 75 s gives 75000, which exceeds
        // a drawn delay of 70000, so the leave sequence is queued.
        if (this.elapsedSeconds * 1000f > idleDelayMs) {
            // Snapping to the bench first makes the stand animation start from the same seat
            // position that doStart's sit left.
            this.arenaActor.setWorldPositionXZ(this.navigation.getNode(34).pos.plus(this.benchOffset))
            this.human.direction = 1
            addPlay("coffee/stand")
            // The callback sits between the two plays, so the facing change and the jump to node 2
            // happen only after standing ends and before the walk home.
            this.addCallback {
                this.human.direction = 2
                this.arenaActor.setWorldPositionXZ(this.navigation.getNode(2).pos)
            }
            addPlay("coffee/walk_to_home")
            addCommand(IdleAction())
            addCommand(HomeInCommand())
            addCommand(FinishTask())
        } else {
            // The subclass pairs are weight and name; pick's result is cast to String, so every
            // second value must be a String.
            val anims =
                ActionSequence(*this.buildAnimTracks())
            addPlay(anims.pick() as String)
        }
    }

    override fun doFinish() {
        this.human.nextScript = null
    }

    override fun doStart() {
        this.direction2 = 1
        // Set before any home-out command is queued, so leaving home uses the coffee animations.
        this.human.nextScript = HomeAnimNames("coffee/home_out", "coffee/home_in")
        // With flag 1 the whole walk-out sequence is skipped.
        if (this.hasFlag(1)) {
            this.placeAt(34, this.benchOffset)
        } else {
            // Screen-space delta to the bench; it is only logged
            val projector = this.landscapeView.getTransition()
            val targetBenchPos = projector.toScreenPoint(
                Vec2(
                    this.navigation.getNode(34).pos.plus(this.benchOffset)
                )
            )
            val titleWorldPos = this.navigation.getNode(2).pos
            val spineBenchDelta = Vec2(
                projector.toWorldX(targetBenchPos.values[0], titleWorldPos.values[1]),
                projector.toWorldY(targetBenchPos.values[1], titleWorldPos.values[1])
            ).minus(Vec2(titleWorldPos.values[0], 0f)).div(this.arenaActor.getScreenScale())
            val deltaValues = spineBenchDelta.values
            // After scaling by the actor's screen scale, y is negated.
            deltaValues[1] = -deltaValues[1]
            p("spineBenchDelta=$spineBenchDelta")
            addCommand(IdleAction())
            addCommand(SpawnCommand())
            addCommand(HomeOutCommand())
            this.addCallback {
                // Track 0 is stopped before turning to direction 1 for the walk to the bench.
                this.human.trackEntries[0]?.stop()
                this.human.direction = 1
            }
            addPlay("coffee/walk_to_bench")
            this.addCallback {
                // The actor snaps to the exact bench point after the walk, so the sit starts where
                // nextAction later expects the actor to be.
                this.arenaActor.setWorldPositionXZ(this.navigation.getNode(34).pos.plus(this.benchOffset))
            }
            addPlay("coffee/sit")
        }
    }

    override fun isAvailable(): Boolean {
        // Morning: the sun east of the meridian (as SoundContext.isMorning).
        return this.arenaActor.getContext().model.astro.state.sun.azimuth < 180f
    }

    /**
     * Each nextAction call that stays on the bench feeds these weight and name pairs to
     * ActionSequence.
     */
    protected abstract fun buildAnimTracks(): Array<Pair<Float, String>>
}
