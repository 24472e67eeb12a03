/*
 * Script that moves a character while it rides, turning the crank clip by the bike's wheelAngle on
 * each tick. A random timer switches between pedaling and coasting, and the body animation is
 * frozen while coasting. An optional X limit ends the script once it is reached.
 */
package app.bike

import app.random.RandomUtil
import kotlin.random.Random
import man.script.Man
import man.script.ManBody
import man.script.ManScript
import rs.lib.mp.pixi.DisplayObject

class ManBikeState(man: Man, private val bike: BikeController) : ManScript(man) {
    private lateinit var shatun: DisplayObject
    private var limitX = Float.NaN
    /**
     * Milliseconds until the next pedaling toggle; -1 means no timer is running.
     */
    private var flipTimer = -1f
    private var forward = true

    // Next pedaling toggle in 2..8 seconds.
    private fun resetFlipTimer() {
        if (forward) {
            flipTimer = RandomUtil.lerp(2.0f, 8.0f) * 1000
        } else {
            flipTimer = RandomUtil.lerp(2.0f, 8.0f) * 1000
        }
    }

    private fun updateLights() {
        // The animation plays only while the script is enabled and pedaling forward.
        man.bodyInstance.playing = isPlay && forward
    }

    fun setLimitX(limit: Float) {
        limitX = limit
    }

    override fun onFinish() {
        // When cancelled, the character stays scripted and exited() is not called.
        if (cancelled) {
            return
        }
        man.scripted = false
        man.exited()
    }

    override fun onEnabledChanged(play: Boolean) {
        if (getActor().isDisposed) {
            return
        }
        updateLights()
    }

    override fun onStart() {
        man.scripted = true
        shatun = bike.getClip().getChildByName("shatun")
        val manBody = man.bodyInstance as ManBody
        manBody.resetPose()
        updateLights()
        // The toggle timer starts in 80% of starts, and only for a positive size, since the right
        // side of the comparison is zero. Otherwise forward never changes.
        if (Random.nextDouble() < 0.8) {
            val speed = man.size
            if (speed > 0 * man.speedFactor * man.scale) {
                resetFlipTimer()
            }
        }
    }

    override fun onTick(passedMs: Long) {
        getActor().worldX = (getActor().worldX + getActor().vx * passedMs).toFloat()
        if (forward) {
            shatun.rotation = (shatun.rotation + bike.wheelAngle * passedMs).toFloat()
        }
        if (flipTimer != -1f) {
            flipTimer -= passedMs
            if (flipTimer < 0) {
                forward = !forward
                updateLights()
                resetFlipTimer()
            }
        }
        if (!limitX.isNaN()) {
            var shouldTurnBack = false
            if (getActor().direction == 1) {
                // For direction 1 the limit is a floor, otherwise a ceiling. With limitX 100 and
                // direction 1, a worldX of 95 is set to 100 and the script finishes.
                if (getActor().worldX < limitX) {
                    getActor().worldX = limitX
                    shouldTurnBack = true
                }
            } else if (getActor().worldX > limitX) {
                getActor().worldX = limitX
                shouldTurnBack = true
            }
            if (shouldTurnBack) {
                finish()
            }
        }
    }
}
