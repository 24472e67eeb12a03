/*
 * Spawns dragonflies from the frame timer. onAttach arms a random countdown, but only when no ad
 * is shown, playing or paused and the season is warm. It then registers tick, and onDetached
 * removes it. When the countdown expires, tick re-arms it and, if the weather is good, adds a new
 * Dragonfly running FlyingDragonfly.
 */
package app.dragonfly

import app.landscape4.BaseScreen
import app.sound.SoundFactory
import app.util.AdsState
import app.village.SeasonConditions
import app.village.VillageArena
import app.village.VillageLandscape
import kotlin.random.Random

/**
 * Manages dragonfly script
 */
class DragonflyPart : BaseScreen() {
    /**
     * Milliseconds left until the next spawn attempt. A value of 0 means the countdown is not
     * armed.
     */
    private var spawnTimer: Long = 0

    private fun isSpawnAllowed(): Boolean {
        return SeasonConditions.isGoodWeather(context)
    }

    private fun isAvailable(): Boolean {
        return SeasonConditions.isWarmSeason(context)
    }

    private fun resetTimer() {
        // Gives a delay from 0 up to, but not including, 240000 ms (four minutes).
        spawnTimer = (Random.nextFloat() * 4 * 60000).toLong()
    }

    private val soundPool by lazy {
        SoundFactory.createPool(context.soundManager)
    }

    private val tickListener = rs.core.event.ChangeListener<Long> { tick(it) }

    private fun tick(dt: Long) {
        // If onAttach never armed the timer, no dragonfly spawns.
        if (spawnTimer == 0L) return
        spawnTimer -= dt
        if (spawnTimer > 0) return
        spawnTimer = 0
        // The timer is re-armed before the weather check, so bad weather skips only this attempt.
        resetTimer()
        if (!isSpawnAllowed()) return

        val dragonfly = Dragonfly(this)

        getContainer().addChild(dragonfly)
        dragonfly.runScript(FlyingDragonfly())
    }

    override fun onDetached() {
        context.renderer.frameTimer.onTick.remove(tickListener)
    }

    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena2

    override fun onAttach() {
        if (!AdsState.adStateView.value && !AdsState.adPlaying && !AdsState.adsPaused) {
            if (isAvailable()) resetTimer()
        }
        context.renderer.frameTimer.onTick.add(tickListener)
    }

    companion object
}
