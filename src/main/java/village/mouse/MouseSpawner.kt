/*
 * Spawns mice into the village arena on a countdown. If no ad is playing and ads are not paused,
 * onStart resets the countdown and, with a 1% chance, spawns a mouse at once at a random patrol x.
 * The tick listener then subtracts elapsed time, and when the countdown reaches zero it resets it
 * and spawns a mouse whose MouseSession starts from a target made by createMouseHole. A countdown
 * of 0 counts as stopped.
 */
package village.mouse

import app.arena.Arena
import app.arena.ArenaTarget
import land.LandscapePart
import app.random.RandomSource
import app.random.RandomUtil
import app.util.AdsState
import app.util.DirectionUtil
import app.village.VillageLandscape
import app.scene.walk.VillageMap as VillageLevelMap

class MouseSpawner : LandscapePart() {
    companion object

    fun getArena(): Arena = (landscape as VillageLandscape).arena2

    private var timeToNextSpawn = 0L

    fun getSpawnChance(): Float = 0.01F

    fun getLevelMap(): VillageLevelMap = getArena().levelMap as VillageLevelMap

    fun createMouseHole(): ArenaTarget {
        val holeX = computeHoleX()
        // Even odds between two kinds of target. A target that ignores Z keeps the default
        // direction, while an ENTER hole at a random x in the spawn range faces the sign of -x.
        // Either way, holeX becomes the target's z.
        var ignoreZ = RandomUtil.selectRequiredPair(
            0.5f to ArenaTarget.ArenaTargetIgnoreZ(),
            0.5f to MouseHole(MouseHole.HoleDirection.ENTER, getArena().getSpawnRange(holeX).pickRandom())
        )
        ignoreZ.setDirection(
            if (ignoreZ.isIgnoringZ()) DirectionUtil.getDefaultDirection()
            else DirectionUtil.signOf(-ignoreZ.x)
        )
        ignoreZ.setZ(holeX)
        return ignoreZ
    }

    fun computeHoleX(): Float {
        val edgeX = getLevelMap().grid.getEdgeX()
        val offsetX = RandomUtil.lerp(-10f, 50f)
        return edgeX + offsetX
    }

    private fun resetSpawnTimer() {
        // The countdown is a random fraction * 0.5 / 0.01 * 60000 / speedFactor. At speedFactor 1
        // and fraction 0.2 that is 600000, and the maximum is 3000000. A zero result leaves the
        // countdown stopped.
        timeToNextSpawn = (RandomSource.Default.nextFloat() * 0.5f / getSpawnChance() * 60000 / AdsState.speedFactor).toLong()
    }

    private fun updateSpawnTimer(time: Long) {
        if (timeToNextSpawn != 0L) {
            timeToNextSpawn -= time
            if (timeToNextSpawn <= 0L) {
                timeToNextSpawn = 0L
                resetSpawnTimer()
                val animal = Mouse(this)
                val mouseHole = createMouseHole()
                animal.runScript(MouseSession(mouseHole))
            }
        }
    }

    override fun onCreate() {
        val ticker = stage.renderer.stage.ticker
        ticker.addTickListener(::updateSpawnTimer)
    }

    override fun onStart() {
        if (!AdsState.adPlaying && !AdsState.adsPaused) {
            resetSpawnTimer()
            if (RandomSource.Default.nextFloat() < getSpawnChance()) {
                val animal = Mouse(this)
                val mouseHole = ArenaTarget().apply {
                    setDirection(DirectionUtil.getDefaultDirection())
                    setZ(computeHoleX())
                    x = animal.getPatrolRange().pickRandom()
                }
                animal.runScript(MouseSession(mouseHole))
            }
        }
        stage.renderer.stage.ticker.setTickListener(::updateSpawnTimer)
    }

    /** Detached (its landscape replaced), it spawns no more: its arena has left the stage. */
    override fun onRemoveFromStage() {
        stage.renderer.stage.ticker.removeTickListener(::updateSpawnTimer)
    }
}
