package village.moroz

import app.arena.ArenaActor
import script2.DelayScript
import script2.Script
import app.util.AdsState
import app.util.FloatRange
import app.village.VillageArena
import rs.core.MpLogger
import rs.core.event.ChangeListener
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * Reschedules itself through DelayScript chains: each finished, non-cancelled script leads to
 * another evaluation or wait.
 */
abstract class MorozActorBase(arena: VillageArena) : ArenaActor(arena) {
    val villageArena: VillageArena = arena

    init {
        isInteractive = true
    }

    private val scriptListener = object : ChangeListener<Any?> {

        override fun onEvent(e: Any?) {
            onScriptFinished(e as Script)
        }

        fun onScriptFinished(e: Script) {
            // A cancelled script ends the chain here, so no further script is scheduled.
            if (e.isCancelled) {
                return
            }
            evaluateAndSchedule()
        }
    }

    val probabilityFactor: Float
        get() = if (isLandscapeReady) 1.0f else 0.5f

    private fun playScriptAfter(delay: Long) {
        if (isDisposed) return
        val script = DelayScript(delay)
        script.ticker = getContext().renderer.frameTimer
        script.onFinishSignal.add(scriptListener)
        runScript(script)
    }

    protected abstract fun isWinterEvent(): Boolean

    private fun scheduleNextScript() {
        // Divided by speedFactor, so a factor of 2 turns a wait of 1 to 5 minutes into 30 to 150
        // seconds.
        val time = Random.nextLong(waitRange) / AdsState.speedFactor
        var l = time.toLong()
        // Shorter waits while no gift is dropping or waiting to be unwrapped
        if (!villageArena.characters.hasActiveGift()) {
            // The wait becomes a tenth, and with MpLogger.rd a hundredth, e.g. 60000 ms becomes
            // 6000 ms or 600 ms.
            l = (l * 0.1f).toLong()
            if (MpLogger.rd) {
                l = (l * 0.1f).toLong()
            }
        }
        playScriptAfter(l)
    }

    private fun evaluateAndSchedule() {
        val props = getContext()
        // && binds tighter than ||, so outside the winter event it always just re-checks after
        // five minutes.
        if (!props.eventSettings.isEnabled() && !AdsState.bannerShown || !isWinterEvent()) {
            playScriptAfter(5 * 60 * 1000L)
        } else {
            // probabilityFactor is the chance that playMainScript runs here; otherwise the
            // check waits again.
            if (Random.nextFloat() >= probabilityFactor) {
                scheduleNextScript()
            } else {
                loadAsync {
                    playMainScript()
                }
            }
        }
    }

    fun rescheduleIfAlive() {
        if (isDisposed) return
        scheduleNextScript()
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return // skip rescheduling after canceled script
        scheduleNextScript()
    }

    abstract fun playMainScript()

    // The visitors' looks: their skeleton's asset groups and the variant they wear are read by nothing shown: kept only (README).
    val assetGroups = ArrayList<String>()

    open val variant: String
        get() = variantNames[0]

    /** Lights the visitor's lit slots (stars, glows) for the landscape's light, with each colour update of the actor. */
    open fun updateLighting() {
    }

    override fun updateDepthColorTransform() {
        super.updateDepthColorTransform()
        updateLighting()
    }

    companion object {
        val variantNames = arrayOf("0", "glow")

        private val waitRange = LongRange(1 * 60 * 1000L, 5 * 60 * 1000L)

        val positionRange = FloatRange(-200f, 150f)

        /** Where a dropped gift lands: [positionRange]. */
        fun getTargetXRange(): FloatRange = positionRange
    }
}
