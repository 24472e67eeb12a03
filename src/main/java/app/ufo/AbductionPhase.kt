/*
 * Drives the saucer and its partner through one paired phase of an abduction or a release. Each
 * side's think queues its steps from shared flags. The saucer loops the phase's default clip
 * between a start clip and an end clip, and callbacks between the clips set isStartReached and
 * isEndReached. Each subclass builds the partner's side around those flags, and isFinished turns
 * the saucer toward its end clip.
 */
package app.ufo

import app.arena.ActorPairController
import app.arena.Arena
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.arena.ActorPairController as PairInteraction
import app.physics2.ActionRequest
import script2.Script

abstract class AbductionPhase(ufo: Ufo, partner: ArenaActor) :
    PairInteraction(ufo, partner, ActorPairController.StartMode.B) {
    protected val ufo: Ufo = ufo

    protected val partner: ArenaActor = partner

    /** The arena the saucer flies in (the dog's carried skeleton joins its actors). */
    protected val arena: Arena get() = ufo.arena
    override var isFinished = false
    protected var isStartReached = false
        private set
    protected var isEndReached = false
        private set
    /**
     * Also passed as the direction to ufo.buildAnimName, which accepts only 3 or 4; the loop phase
     * uses 3 and the release phase uses 4.
     */
    var phase = 3

    /**
     * Sets the partner's tint from the clip's progress. f is the elapsed fraction of the track, or
     * 1 once complete. The start clip uses f and any other clip uses 1 - f, so at 0.3 s of a 1.2 s
     * track f is 0.25, giving 0.25 for start and 0.75 for end.
     */
    inner class PhaseAnimation(private val clip: String, phase: Int) :
        ActionRequest(ufo.buildAnimName(phase, clip)) {
        override fun update(t: Float) {
            val trackEntry = checkNotNull(currentEntry)
            val f = if (trackEntry.isComplete) 1f else trackEntry.trackTime / trackEntry.trackDuration % 1f
            partner.setTint(if (clip != "start") 1f - f else f)
            super.update(t)
        }

    }

    /**
     * The partner's tint is reset to NaN. a's processor is cleared only when a was cancelled, and
     * the subclass cleanup runs last.
     */
    override fun onPrepare() {
        partner.setTint(Float.NaN)
        if (a.isCancelled) a.processor.clear()
        cleanup()
    }

    // the steps by the names the dog's abduction gives them: its settings drawn when the pair
    // is joined, the saucer's and the partner's sequences (their thinks), its cleanup when the pair
    // lets go (onPrepare)
    override fun onInject() = loadSettings()

    protected open fun loadSettings() {
    }

    override fun onThinkingA(s: ScriptArenaActor) = buildSequence(s)

    override fun onThinkingB(s: ScriptArenaActor) = buildAbductionSequence(s)

    protected open fun buildAbductionSequence(s: ScriptArenaActor) {
    }

    protected open fun cleanup() {
    }

    /**
     * The start clip is queued while isStartReached is unset. Once isFinished is set, the end
     * mark, the end clip and the saucer's release are queued in that order, so isEndReached is
     * already true as the end clip begins. Otherwise the default clip loops.
     */
    protected open fun buildSequence(s: ScriptArenaActor) {
        require(s is UfoActivity)
        if (!isStartReached) {
            s.add(PhaseAnimation("start", this.phase))
            s.addCallback { markStartReached(this, it) }
        }
        if (isFinished) {
            s.addCallback { markEndReached(this, it) }
            s.add(PhaseAnimation("end", this.phase))
            s.addCallback {
                finishAbduction(
                    s,
                    it
                )
            }
            return
        }
        s.playAnimation(ufo.buildAnimName(phase, "default"))
    }

    open class AbductionLoopPhase(ufo: Ufo, partner: ArenaActor): AbductionPhase(ufo, partner) {
        init {
            phase = 3
        }
        override fun onThinkingB(s: ScriptArenaActor) {
            require(s is AbductionActivity)
            // The partner acts only after the saucer's start clip. It plays whichever of startAnim
            // and endAnim are set, and isFinished is set only after them.
            if (isStartReached && !isFinished) {
                val activity = s
                activity.notifyReady()
                activity.startAnim?.let { s.playAnimation(it) }
                activity.endAnim?.let { s.playAnimation(it) }
                s.addCallback { markFinished(this, it) }
            }
            // This is seen once the saucer's end clip has begun.
            if (isEndReached) {
                s.arenaActor.resetActivity()
                s.extractAI()
            }
        }

        companion object {
            private fun markFinished(controller: AbductionLoopPhase, it: Script) {
                controller.isFinished = true
            }
        }
    }

    class ReleasePhase(ufo: Ufo, partner: ArenaActor): AbductionPhase(ufo, partner) {

        init {
            phase = 4
        }
        /**
         * Every think keeps the partner under the saucer at ground level. Once the start is
         * reached, the partner is shown, plays animRelease and then finishes the phase.
         */
        override fun onThinkingB(s: ScriptArenaActor) {
            require(s is ReleaseActivity)
            partner.worldX = ufo.worldX
            partner.worldZ = ufo.worldZ
            partner.worldY = 0F
            if (isStartReached) {
                s.addCallback { showPartner(this, it) }
                s.playAnimation(s.animRelease)
                s.addCallback { finishRelease(this, s, it) }
            }
        }

        companion object {
            private fun showPartner(controller: ReleasePhase, it: Script) {
                controller.partner.isVisible = true
            }

            private fun finishRelease(controller: ReleasePhase, s: ScriptArenaActor, it: Script) {
                controller.isFinished = true
                s.arenaActor.resetActivity()
                s.extractAI()
            }
        }


    }

    companion object {
        private fun markStartReached(controller: AbductionPhase, it: Script) {
            controller.isStartReached = true
        }

        private fun markEndReached(controller: AbductionPhase, it: Script) {
            controller.isEndReached = true
        }

        private fun finishAbduction(o: ScriptArenaActor, it: Script) {
            o.arenaActor.resetActivity()
            o.extractAI()
        }
    }


}
