/*
 * Runs a repeating idle loop for flying actors. A delay of random length runs, and when it ends
 * without being cancelled, the actor checks sun elevation and weather. It then either loads its
 * assets and plays the fly-through defined by its subclass, or waits again. doScriptFinish
 * restarts the delay after any script that is not cancelled, and updateDepthColorTransform lights
 * the glow slots the subclass supplies.
 */
package app.branefen

import app.animation.SpineActor
import app.arena.ArenaActor
import app.util.AdsState
import app.village.VillageArena
import kotlin.random.nextLong
import app.random.RandomSource
import rs.core.event.ChangeListener
import script2.DelayScript
import script2.Script

abstract class FlyActor(arena: VillageArena) : ArenaActor(arena) {

    private val villageArena = arena

    companion object {
        /**
         * This range is divided by AdsState.speedFactor before use. For example, a draw of 300000
         * with a factor of 2 gives a 150000 delay.
         */
        private val idleInterval = LongRange(120000L, 600000L)
    }

    private val scriptListener = object : ChangeListener<Script> {
        override fun onEvent(value: Script) {
            if (value.isCancelled) return
            scheduleFlyScript()
        }
    }

    private fun runFlyScript() {
        if (isDisposed) return
        val delayScript = DelayScript((RandomSource.nextLong(idleInterval) / AdsState.speedFactor).toLong())
        // Ties the delay to the renderer's frame timer rather than a separate clock.
        delayScript.ticker = getContext().renderer.frameTimer
        val scriptRef = delayScript.onFinishSignal
        // The listener only reschedules when the delay finishes without being cancelled, so
        // cancelling the delay stops the loop.
        scriptRef.add(scriptListener)
        runScript(delayScript)
    }

    private fun scheduleFlyScript() {
        val weather = getContext().weather
        val current = weather.sky
        val precip = current.precipitation
        val hasPreciptitation = precip.isNonSnowPrecipitation() && !precip.isLight()
        // Low sun and no heavy precipitation: sometimes fly through, otherwise wait again
        if (getSunElevation() < -6.0 && !hasPreciptitation && RandomSource.Default.nextFloat() < getSpeedFactor()) {
            // Assets load asynchronously. The fly-through starts only in the callback, once the
            // SpineActor is ready.
            loadAsync { spineActor -> playIntroCallback(spineActor) }
            return
        }
        runFlyScript()
    }

    private fun playIntroCallback(actor: SpineActor) {
        playIntro()
    }

    override fun updateDepthColorTransform() {
        super.updateDepthColorTransform()
        applyLightSlots(getGlowNames())
    }

    fun getSpeedFactor(): Float {
        // Returns 1 in the band where elevation is above -6 and at most 1, 0.1 once the landscape
        // is ready, and 0.01 otherwise. scheduleFlyScript compares a random float against this
        // value.
        if (getSunElevation() <= 1.0 && getSunElevation() > -6.0) {
            return 1.0f
        }
        if (isLandscapeReady) {
            return 0.1f
        }
        return 0.01f
    }

    fun restartFlyScript() {
        if (isDisposed) return
        runFlyScript()
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        runFlyScript()
    }

    abstract fun playIntro()
    abstract fun getGlowNames(): Array<String>
}
