/*
 * Runs a scene that waits a random delay before it starts, and hands the start itself to a
 * subclass through onSceneStart. startTimer sets needsStart and adds a delay. The next
 * shouldSkipThink call clears the flag, calls onSceneStart once and skips that think. canFinish
 * marks the actor exited and re-arms the timer, so every finished run schedules the next start.
 * buildCompositeActor gathers the subclass's children, binds them to this scene's actor, and picks
 * one available child by weight.
 */
package grandpa

import app.arena.InputResult
import app.random.ActionSequence
import app.village.VillageTarget
import kotlin.random.Random
import rs.core.MpLogger
import village.AnimationActions
import village.GoTargetGrandpaTask

abstract class BaseScene(id: String) : AnimationActions(id) {
    /**
     * Set by startTimer and cleared by the first shouldSkipThink after it, so onSceneStart fires
     * once for each time the timer is armed.
     */
    private var needsStart = false

    init {
        needsSetup = false
    }

    private fun resetTimerOnce() {
        startTimer()
    }

    protected fun startTimer() {
        // Both ends are inclusive, so the delay is drawn from 1000 to 30000; with MpLogger.rd set,
        // the range collapses to exactly 1000.
        val timeRange = LongRange(1000L, 30000L)
        var r: LongRange = timeRange
        if (MpLogger.rd) r = LongRange(1000L, 1000L)
        needsStart = true
        addDelay(r.random(Random))
    }

    protected fun addIntroAction() {
        val target = VillageTarget()
        target.snapped = true
        runScript(GoTargetGrandpaTask(target))
    }


    override fun resolveActivity(activityId: String): InputResult {
        return InputResult.REJECT
    }

    /**
     * Has side effects on every call: the actor exits and a new start delay is queued before it
     * returns true.
     */
    override fun canFinish(): Boolean {
        actor.exited()
        resetTimerOnce()
        return true
    }

    /**
     * Returns true on the call that consumes needsStart, so the think in which onSceneStart ran is
     * skipped; otherwise the parent decides.
     */
    override fun shouldSkipThink(): Boolean {
        if (needsStart) {
            needsStart = false
            onSceneStart()
            return true
        }
        return super.shouldSkipThink()
    }

    protected abstract fun onSceneStart()

    protected abstract fun createChildActors(): Array<AnimationActions>


    fun restartTimer() {
        startTimer()
    }

    protected fun buildCompositeActor(): AnimationActions {
        val children = createChildActors()

        // set actor on all child actions
        for (action in children) action.setActor(actor)

        // Children that report isAvailable false are left out of the draw entirely.
        val available = ArrayList<AnimationActions>()
        for (action in children) {
            if (action.isAvailable()) available.add(action)
        }

        // Each remaining child is paired with its weight() for the weighted pick below.
        val actions = ArrayList<Pair<Float, AnimationActions>>()
        for (action in available) actions.add(Pair(action.weight(), action))

        // pick one of the available actions by weight
        val cycle = ActionSequence(*actions.toTypedArray())
        return cycle.pick() as AnimationActions
    }
}
