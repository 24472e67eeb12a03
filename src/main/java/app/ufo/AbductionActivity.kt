package app.ufo

import app.arena.ActorPairController
import app.arena.FinishTask
import app.arena.ScriptArenaActor
import app.village.VillageArena
import script2.Script

/**
 * Partner-side activity; it positions the saucer over the partner and runs the abduction phase
 * once both sides share activityId.
 */
open class AbductionActivity(private val activityId: String) : ScriptArenaActor("abduction") {

    val ufo by lazy { arena.ufo }
    val abductionPhase by lazy { createAbductionPhase() }

    var startAnim: String? = null
    var endAnim: String? = null
    var offsetX = 0F

    val arena: VillageArena get() = spineRoot as VillageArena

    fun notifyReady() {
        onReady()
    }

    open fun onReady() {}

    override fun onThink() {
        // Either side leaving the activity ends this one.
        if (!ufo.isActivityActive(activityId) || !arenaActor.isActivityActive(activityId)) {
            add(FinishTask())
            return
        }
        // Saucer has not yet entered the activity, so this polls every 500 ms.
        if (ufo.goingActivity == activityId) {
            addDelay(500L)
            return
        }
        // Begun from a queued step, as the other pairings begin: begun in this refill, the pairing's restart of the
        // processor ran its first step (a barrier), which the refill then replaced, so this side ran a barrier ahead
        if (!abductionPhase.isInjected) addCallback { setInteraction(abductionPhase) }
    }

    /** The script's time, in ms, at which it ends whatever it is doing (none until [setTimeout]). */
    private var timeoutAt = Long.MAX_VALUE

    /** Ends the activity [ms] from now if it hasn't ended by then (the dog's abduction caps its run-off and its hidden wait). */
    fun setTimeout(ms: Long) {
        timeoutAt = elapsedMillis + ms
    }

    override fun update(ms: Long) {
        super.update(ms)
        if (elapsedMillis >= timeoutAt && isRunning) finish()
    }

    protected open fun createAbductionPhase(): ActorPairController {
        return AbductionPhase.AbductionLoopPhase(ufo, arenaActor)
    }

    override fun onDispose() {
        arenaActor.resetActivity()
        ufo.resetActivity()
    }

    override fun onEnter() {
        // The saucer's load failed (its wait ends with the load, failed or not): without its skeleton the abduction
        // does not begin, it is cancelled (the cow's chain then runs no release) and lets the saucer go (onDispose).
        if (!ufo.isLoaded) return cancel()
        ufo.resetScript()
        ufo.activate()
        // Both sides must get the same id; UfoAbductingActivity requires it on entry.
        arenaActor.goingActivity = activityId
        ufo.goingActivity = activityId
        ufo.setLevelId(arenaActor.levelIdValue)
        ufo.worldX = arenaActor.worldX + offsetX
        ufo.worldZ = arenaActor.worldZ
        // Saucer height is derived from the body height projected at the saucer depth.
        val worldY = ufo.requireProjector().toScreenX(Ufo.bodyHeight, ufo.worldZ)
        ufo.updateHeight(worldY)
        ufo.runScript(UfoAbductingActivity(arenaActor, activityId, worldY)) { stopUfo(this, it) }
        addCallback { startPhase(this, it) }
    }

    companion object {

        private fun stopUfo(activity: AbductionActivity, it: Script) {
            activity.ufo.resetActivity()
        }

        private fun startPhase(activity: AbductionActivity, it: Script) {
            activity.arenaActor.enterGoingActivity()
        }
    }
}
