/*
 * Spawns butterflies one at a time from a frame-tick timer. onAttach arms a random cooldown only
 * when no ad is showing, playing or paused and isShaded holds; tick counts it down by each frame's
 * dt and, when it expires, re-arms it before choosing a kind. In good weather the kind is a plain
 * butterfly; otherwise moths and fireflies qualify only at low sun or at night in a warm climate,
 * and if neither qualifies that tick spawns nothing. Each new Butterfly is added to the container
 * and runs its own GrassButterfly script, and onDetached removes the tick listener.
 */
package butterfly

import butterfly.Butterfly.ButterflyKind
import time.TimeUtils
import land.LandscapePart
import app.random.RandomUtil
import app.random.RandomSource
import app.util.AdsState
import app.village.SeasonConditions
import app.village.VillageLandscape
import app.arena.Arena

class ButterflySpawner : LandscapePart() {
    private var spawnCooldown = 0L

    private val isShaded: Boolean
        get() = SeasonConditions.isWarmSeason(context)

    override fun onDetached() {
        stage.renderer.frameTicker.onTick.remove(::tick)
    }

    val arena: Arena
        get() = (landscape as VillageLandscape).arena

    /**
     * Same condition as canSpawnMoth, so outside blossom season both kinds are candidates together
     * or neither is.
     */
    private val canSpawnFirefly: Boolean
        get() = canSpawnMoth

    val isBlossomSeason: Boolean
        get() = SeasonConditions.isGoodWeather(context)

    val canSpawnMoth: Boolean
        get() {
            val time = context.moment.localTime
            // Hours 23 and 0 through 6 count as night, so the range wraps past midnight.
            val isNight = (TimeUtils.getHour(time) >= 23 || TimeUtils.getHour(time) <= 6)
            var canSpawnMoth = false
            if ((context.sky.state.sun.elevation <= 4 || isNight) && context.climate.isWarm) {
                canSpawnMoth = true
            }
            return canSpawnMoth
        }

    override fun onAttach() {
        if (AdsState.adStateView.value == false && !AdsState.adPlaying && !AdsState.adsPaused && isShaded) {
            resetCooldown()
        }

        stage.renderer.frameTicker.onTick.add(::tick)
    }

    /**
     * nextFloat in [0,1) gives 0 up to just under 120000; a draw of exactly 0 leaves the cooldown
     * at zero, which tick treats as off.
     */
    private fun resetCooldown() {
        // random delay of up to two minutes
        spawnCooldown = (RandomSource.Default.nextFloat() * 2 * 60000L).toLong()
    }

    private fun tick(dt: Long) {
        // a zero cooldown means spawning is off
        if (spawnCooldown == 0L) return
        spawnCooldown -= dt
        if (spawnCooldown > 0) {
            return
        }
        spawnCooldown = 0L
        resetCooldown()
        var kind: ButterflyKind = ButterflyKind.BUTTERFLY
        if (!isBlossomSeason) {
            val kinds = ArrayList<ButterflyKind>()
            if (canSpawnMoth) kinds.add(ButterflyKind.MOTH)
            if (canSpawnFirefly) kinds.add(ButterflyKind.FIREFLY)
            // The cooldown is already re-armed, so the spawner simply tries again after the next
            // delay.
            if (kinds.isEmpty()) return
            kind = RandomUtil.pickRandomItem(kinds)
        }
        val butterfly = Butterfly(this, kind)
        getContainer().addChild(butterfly)
        butterfly.runScript(GrassButterfly())
    }

    companion object {
    }
}
