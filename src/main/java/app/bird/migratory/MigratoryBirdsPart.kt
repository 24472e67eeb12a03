/*
 * Schedules migratory flocks over a landscape. launch, when no ad is showing, playing or paused
 * and the season is not winter, arms a countdown and may spawn one flock at once; it then hooks
 * tick to the renderer ticker. tick counts the timer down, rearms it when it expires and spawns a
 * flock unless the landscape status is blocking. spawnChance, read from the season curve, sets
 * both the countdown length and the launch spawn.
 */
package app.bird.migratory

import app.arena.Arena
import land.LandscapePart
import app.season.SeasonMap
import app.util.AdsState
import app.util.GuideGate
import app.village.VillageLandscape
import kotlin.random.Random
import rs.core.info

class MigratoryBirdsPart : LandscapePart() {

    private val season: String
        get() = getScene().context.getMoment().season

    private val seasonCurve: SeasonMap?
        get() {
            val context = getScene().context
            return context.getModel().getClimate().getSeasonCurve()
        }

    private fun isNotWinter(): Boolean {
        val season = season
        return if (season == "winter") false else true
    }

    private var flyThroughTimer: Long = 0L

    private fun resetFlyTimer() {
        val chance = spawnChance
        if (chance.isNaN()) {
            // No chance for this season: a flat 10 minutes, 600000 ms at speed factor 1, shorter
            // as speedFactor grows.
            flyThroughTimer = (10 * 60000L / AdsState.speedFactor).toLong()
            return
        }

        // Uniform in [0, 1.5/chance) minutes: chance 0.1 gives up to 15 minutes, 7.5 on average.
        flyThroughTimer = (Random.nextFloat() * (1.5F / chance) * 60000L / AdsState.speedFactor).toLong()

        info("migratory birds, flyThroughTimer=" + flyThroughTimer)
    }

    fun canSpawnFlock(): Boolean = !getLandscapeContext().status.isBlocking()

    private fun tick(elapsed: Long) {
        // A zero timer means no countdown is armed, so the tick does nothing.
        if (flyThroughTimer == 0L) return
        flyThroughTimer -= elapsed
        if (flyThroughTimer > 0) return
        flyThroughTimer = 0L

        // Rearmed before the spawn check, so a blocked status only skips this flock and not later
        // ones.
        resetFlyTimer()
        if (canSpawnFlock()) MigratoryFlock(this).runScript(FlockSpawnActor())
    }

    override fun doDispose() {
        // Removal matches the added ::tick because bound references to the same method on the same
        // receiver compare equal.
        stage.renderer.ticker.onTick.remove(::tick)
    }

    override fun launch() {
        info("Migratory birds.launch(), chance=" + spawnChance)

        if (!AdsState.adStateView.value
                && !AdsState.adPlaying
                && !AdsState.adsPaused) {
            if (isNotWinter()) {

                resetFlyTimer()

                if (canSpawnFlock()) {
                    // One immediate flock with probability spawnChance, placed at a random x in
                    // the flock's range instead of off screen.
                    if (!spawnChance.isNaN() && Random.nextFloat() < spawnChance) {
                        val flock = MigratoryFlock(this)
                        val spawnActor = FlockSpawnActor()
                        spawnActor.setFixedX(flock.getXRange().pickRandom())
                        flock.runScript(spawnActor)
                    }
                }
            }
        }
        stage.renderer.ticker.onTick.add(::tick)
    }

    val currentTime: Long
        get() {
            val game = getLandscapeContext()
            val calendar = game.getMoment()
            return calendar.getTime()
        }

    val spawnChance: Float
        get() {
            val value = (checkNotNull(seasonCurve).getSeasonAt(currentTime).second as Number).toFloat()
            // A NaN curve value gives 0.01. Otherwise autumn maps a value in 0..1 into 0.1..0.8,
            // so 0.5 gives 0.45. Naked uses 1 - value instead, summer is 0.1, and any other season
            // gives NaN.
            if (value.isNaN()) return 0.01F
            when (season) {
                "spring" -> return GuideGate.transform(value) * 0.7F + 0.1F
                "summer" -> return 0.1F
                "autumn" -> return value * 0.7F + 0.1F
                "naked" -> return (1 - value) * 0.7F + 0.1F
            }
            return Float.NaN
        }

    companion object

    val arena: Arena
        get() {
            return (getScene() as VillageLandscape).arena2
        }
}
