/*
 * Schedules dragon fly-overs for a village arena. A random delay script runs first; when it
 * finishes uncancelled, the listener either loads the assets and starts a DragonFlyThroughScene or
 * starts another delay. The chance of flying is highest near twilight, and being below ground
 * forces the flight. doScriptFinish, when called with an uncancelled script, starts a fresh delay,
 * so the cycle keeps repeating.
 */
package app.scene.dragon

import app.animation.SpineActor
import app.thunder.Culture as Region
import app.arena.ArenaActor
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.ChangeListener
import script2.DelayScript
import script2.Script
import app.util.AdsState
import app.village.VillageArena

class DragonActor(arena: VillageArena) : ArenaActor(arena) {
    private val retryDelayRange: LongRange = LongRange(120000L, 600000L)
    
    private val scriptFinishListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            onScriptEvent(event as Script)
        }

        private fun onScriptEvent(event: Script) {
            // A cancelled script is ignored here, so no new attempt is scheduled from it.
            if (event.isCancelled) return
            tryPlayIdleScript()
        }
    }

    init {
        boundsAnimation = "fly_1"
        name = "dragon"
        assetName = "dragon"
        atlasName = "dragon"
        extraAtlases = arrayOf("dragon.skel")
        setFacing(2)
        scale = 2.5f
        skinName = "dragon"
    }

    private fun runIdleScript() {
        if (isDisposed) return
        val lightFactor = AdsState.speedFactor
        // The delay is drawn from 120000 to 600000 and divided by the speed factor, so a factor of
        // 2 narrows it to 60000 to 300000.
        val script = DelayScript((Random.nextLong(retryDelayRange) / lightFactor).toLong())
        script.ticker = getContext().renderer.frameTimer
        script.finishEvent.addListener(scriptFinishListener)
        runScript(script)
    }

    private fun tryPlayIdleScript() {
        // isBelowGround skips the random draw and always starts the flight.
        if (isBelowGround || Random.nextFloat() < getIdleProbability()) {
            loadAsync { actor -> startFlyThrough(this, actor) }
        } else {
            runIdleScript()
        }
    }

    /**
     * A sun elevation in (-6, 1] gives 1.0, so at -3 the dragon always flies. Outside that window
     * the chance is 0.1 when the landscape is ready and 0.01 otherwise.
     */
    fun getIdleProbability(): Float {
        return when {
            getSunElevation() <= 1.0 && getSunElevation() > -6.0 -> 1.0f
            isLandscapeReady -> 0.1f
            else -> 0.01f
        }
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        runIdleScript()
    }

    override fun updateDepthColorTransform() {
        super.updateDepthColorTransform()
        applyLightSlots(variantNames)
    }

    companion object {
        private val variantNames = arrayOf("1", "2", "3", "4", "5", "6")

        private fun startFlyThrough(dragon: DragonActor, actor: SpineActor) {
            // The skin depends on the context's culture and is set before the scene starts.
            dragon.skinName = if (dragon.getContext().culture == Region.RUSSIA) "zmey" else "dragon"
            dragon.runScript(DragonFlyThroughScene())
        }
    }
}
