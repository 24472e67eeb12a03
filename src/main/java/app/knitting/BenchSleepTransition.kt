/*
 * Runs one bench nap for side A (grandpa) and side B (grandma). Grandma's first think queues a
 * sleep start and six or seven idle loops. Her second think queues the finish, hands her back to
 * the AI and sets sleepFinished, so grandpa's next think extracts him too. Until then grandpa
 * re-queues his sleep action on every think. Each grandpa think also registers a callback that
 * puts his pseudo depth one unit above grandma's world Z.
 */
package app.knitting

import actor.actions.ExtractAiCommand
import app.arena.ActorPairController
import app.arena.ScriptArenaActor as ArenaScript
import grandma.GrandmaBenchScript
import grandpa.GrandpaBench
import kotlin.random.Random
import script2.Script

/**
 * Pair controller for grandpa and grandma while grandma naps on the bench.
 */
class BenchSleepTransition(
    a: ArenaScript,
    b: ArenaScript,
    startNow: ActorPairController.StartMode
) : ActorPairController(a, b, startNow) {

    private var sleepStarted = false
    private var sleepFinished = false

    override fun onPrepare() {
        a.arenaActor.pseudoZ = Float.NaN
    }

    override fun onThinkingA(s: ArenaScript) {
        require(s is GrandpaBench)
        val grandpa = s as GrandpaBench
        grandpa.addCallback { raiseDepth(grandpa, this, it) }

        if (sleepFinished) {
            // sleep has finished, end controller
            s.addAction(ExtractAiCommand())
            return
        }

        s.addAction(grandpa.SleepAction())
    }

    private fun raiseDepth(grandpa: GrandpaBench, d0: BenchSleepTransition, done: Script) {
        grandpa.arenaActor.pseudoZ = d0.b.arenaActor.worldZ + 1f
    }

    override fun onThinkingB(s: ArenaScript) {
        require(s is GrandmaBenchScript)
        val grandma = s as GrandmaBenchScript

        // finish sleep
        if (sleepStarted) {
            s.addAction(grandma.BenchActionScript("bench/sleep_finish"))
            s.addAction(ExtractAiCommand())
            sleepFinished = true
            return
        }

        // a complete sleep cycle
        fun addSleepCycle() {
            s.addAction(grandma.BenchActionScript("bench/sleep_start"))
            // The upper bound of nextInt is exclusive, so n is 5 or 6. The inclusive range 0..n
            // then queues 6 or 7 idle animations, for example n = 5 gives 6.
            var n = Random.nextInt(5, 7)
            for (i in 0..n) {
                s.addAction(grandma.BenchActionScript("bench/sleep_idle"))
            }
            sleepStarted = true
        }

        // add animations
        addSleepCycle()
    }
}
