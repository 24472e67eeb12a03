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
    private var spawnTimer: Long = 0

    private fun isSpawnAllowed(): Boolean {
        return SeasonConditions.isGoodWeather(context3)
    }

    private fun isAvailable(): Boolean {
        return SeasonConditions.isWarmSeason(context3)
    }

    private fun resetTimer() {
        // Delay is random in [0, 4 minutes) in milliseconds.
        spawnTimer = (Random.nextFloat() * 4 * 60000).toLong()
    }

    private val soundPool by lazy {
        SoundFactory.createPool(arena.radarApi)
    }

    private fun tick(dt: Long) {
        // A zero timer means idle; nothing spawns until resetTimer arms it.
        if (spawnTimer == 0L) return
        spawnTimer -= dt
        if (spawnTimer > 0) return
        spawnTimer = 0
        // The next delay is armed before the weather check, so bad weather skips one spawn without
        // stopping the cycle.
        resetTimer()
        if (!isSpawnAllowed()) return

        val dragonfly = Dragonfly(this)

        container2.addChild(dragonfly)
        dragonfly.startScript(FlyingDragonfly())
    }

    override fun onDetached() {
        stage.renderer.frameEvents.tickEvents.removeListener(::tick)
    }

    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena

    override fun onAttach() {
        // The timer is armed only with no ads enabled, playing or paused, and in warm season; tick
        // is listened to regardless.
        if (!AdsState.adStateView.isEnabled && !AdsState.adPlaying && !AdsState.adsPaused) {
            if (isAvailable()) resetTimer()
        }
        stage.renderer.frameEvents.tickEvents.addListener(::tick)
    }

    companion object
}
