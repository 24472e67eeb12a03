/*
 * Spawns grass bugs on a countdown while the village landscape runs. launch arms a random delay
 * only when no ad is showing, playing or paused and the season is warm, then hooks updateTimer to
 * the renderer ticker. Each expiry arms a new delay and, in good weather, adds a Bug driven by a
 * GrassBug script. A timer left at zero stays idle.
 */
package app.bug

import app.arena.Arena
import land.LandscapePart
import app.random.RandomSource
import app.util.AdsState
import app.village.SeasonConditions
import app.village.VillageLandscape

class Village(): LandscapePart() {
    val arena: Arena
        get() = (landscape as VillageLandscape).arena2
    private var spawnTimer = 0L

    fun canSpawn(): Boolean {
        return SeasonConditions.isGoodWeather(context)
    }

    private fun shouldSpawn(): Boolean {
        return SeasonConditions.isWarmSeason(context)
    }

    // Random delay of up to eight minutes
    private fun resetTimer() {
        spawnTimer = (8f * 60 * 1000 * RandomSource.Default.nextFloat()).toLong()
    }

    // Counts down the timer; when it runs out a new bug may be spawned
    private fun updateTimer(dt: Long) {
        if (spawnTimer == 0L) return
        spawnTimer -= dt
        if (spawnTimer <= 0L) {
            spawnTimer = 0L
            // The timer is armed again before the weather check, so a blocked spawn still leads to
            // a later attempt.
            resetTimer()
            if (canSpawn()) {
                val bug = Bug(this)
                root.addChild(bug)
                bug.attachScript(GrassBug())
            }
        }
    }

    override fun onRemoveFromStage() {
        // The same function reference used in launch must be removed here, or the ticker keeps
        // calling into this part.
        host.renderer.ticker.onTick.remove(this::updateTimer)
    }

    override fun launch() {
        if (!(AdsState.adStateView.isOn() || AdsState.adPlaying || AdsState.adsPaused) && shouldSpawn()) {
            resetTimer()
        }
        host.renderer.ticker.onTick.add(this::updateTimer)
    }

    companion object
}
