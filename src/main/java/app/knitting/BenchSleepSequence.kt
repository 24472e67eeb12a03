/*
 * Pairs a grandpa bench script (a) with a grandma bench script (b) for a sleep-and-wake exchange.
 * onPrepare clears b's pseudoZ, and b sets it above a's worldZ once it runs. Each script plays
 * four indexed animations, each followed by a SyncCommand, then finishes.
 */
package app.knitting

import actions.FinishAction
import app.arena.ActorPairController
import app.arena.ScriptArenaActor as ArenaScript
import app.physics2.BarrierCommand as SyncCommand
import grandma.GrandmaBenchScript
import grandpa.GrandpaBench

class BenchSleepSequence(
    a: ArenaScript,
    b: ArenaScript,
    startNow: ActorPairController.StartMode
): ActorPairController(a, b, startNow) {
    override fun onPrepare() {
        b.actor.pseudoZ = Float.NaN
    }
    override fun onThinkingA(s: ArenaScript) {
        require(s is GrandpaBench)
        // Indices 0..3, so SLEEP_REACTIONS needs at least four entries; require throws if s is not
        // a GrandpaBench.
        repeat(4) {
            s.add(s.PlayAnimAction(GrandpaBench.SLEEP_REACTIONS[it]))
            s.add(SyncCommand())
        }
        s.add(s.PlayAnimAction("bench/bench_sleep_finish"))
        s.add(SyncCommand())
        s.add(FinishAction())
    }
    override fun onThinkingB(s: ArenaScript) {
        s.addCallback { s.actor.pseudoZ = a.arenaActor.worldZ + 1 }
        require(s is GrandmaBenchScript)
        repeat(4) {
            s.add(s.BenchActionScript(GrandmaBenchScript.wakeUpAnimations[it]))
            s.add(SyncCommand())
        }
        // a adds five SyncCommands (four in the loop plus one after the finish animation); this
        // extra one gives b five as well.
        s.add(SyncCommand())
        s.add(FinishAction())
    }
}
