/*
 * Body script for grazing cattle that alternates walking with head-down eating. Each think rolls
 * random chances to stop, to eat up in place, or to graze while moving. Head work goes through the
 * head script via HeadCommand.
 */
package app.cattle

import actor.actions.MoveAction
import actor.actions.MoveAction2
import actor.actions.StopMoveCommand
import app.arena.InputResult
import app.physics2.Command
import app.physics2.ParallelCommand
import kotlin.random.Random

abstract class GrazingCattle(name: String) : BaseCattle(name) {
    private var stopChance: Float = 0.02f

    protected open fun shouldSkipGraze() = false

    fun setStopChance(value: Float) {
        stopChance = value
    }

    protected val head: HeadCattle
        get() = cattle.head


    override fun resolveActivity(activityId: String): InputResult {
        return InputResult.PASS
    }

    /**
     * Raises the head (lift 3) while stopping movement in parallel.
     */
    fun prepare() {
        head.refresh()

        val lift = HeadCattle.HeadLiftCommand(3)
        val commands = arrayOf<Command>(HeadCommand(lift),
            StopMoveCommand())
        add(ParallelCommand(*commands))
    }

    override fun think() {
        with(Random) {
            // With the default stopChance, every think has a 2% chance to stop.
            if (nextFloat() < stopChance) {
                requestStop()
                return
            }

            if (cattle.isAnimating) {
                requestStop()
                return
            }

            if (shouldSkipGraze()) {
                return
            }

            // In this 5% branch the body halts, lowers the head and eats up, then resumes walking
            // unless a stop began meanwhile.
            if (nextFloat() < 0.05f) {
                add(StopMoveCommand())
                val lift = HeadCattle.HeadLiftCommand(4)
                head.add(lift)
                add(HeadCommand(head.EatUpCommand()))
                addCallback {
                    if (!stopping) {
                        this@GrazingCattle.add(MoveAction2())
                    }
                }
            } else {
                head.startGraze()
                // Of the remaining thinks, 20% add no pause, 64% add a 0.5–4 s pause and 16% add a
                // 5–10 s pause before moving.
                if (nextFloat() < 0.8) {
                    addDelay(when {
                        nextFloat() < 0.2 -> nextLong(5000, 10000)
                        else -> nextLong(500, 4000)
                    })
                }

                MoveAction.create(1).let {
                    it.setFinishWhenDone(true)
                    it.setLoops(true)
                    it.setStopTracks(true)
                    add(it)
                }

            }

        }

    }


    override fun setUp() {
        super.setUp()
        // Starts only when no animation track is in use, then lowers the head and begins walking.
        require(arenaActor.trackEntries.all { it == null })

        head.add(HeadCattle.HeadLiftCommand(4))
        add(MoveAction2())
    }
}
