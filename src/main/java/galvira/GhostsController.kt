/*
 * Runs seasonal ghosts and a single death figure, each placed on a free entry of vectorPoints.
 * pointsTaken records which Ghost holds each index. setVectorPoints must run before onStart,
 * because onStart sizes pointsTaken from the points and then sets the interval and the death
 * state. Only weather or season changes re-evaluate these: when season 1 is valid and it is warm,
 * the interval is 1 s and a death figure is present; otherwise the interval is 60–240 s and no
 * death figure exists. Listeners free points and counts when actors end.
 */
package galvira

import app.landscape4.ScrollPoint
import app.random.RandomUtil
import app.random.RandomSource
import app.seasonal.Ghost
import app.thunder.ContextDelta
import app.util.FloatRange
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor2dScript as ActorScript

class GhostsController(welriVex: StreetLife) : AbstractSpawner(welriVex) {
    lateinit var vectorPoints: Array<ScrollPoint>

    @JvmName("assignVectorPoints")
    fun setVectorPoints(value: Array<ScrollPoint>) {
        vectorPoints = value
    }
    /**
     * Live ghosts, not counting the death figure; spawnActor caps this at 4 and the dispose
     * listener decrements it.
     */
    private var ghostCount = 0
    /**
     * The single death figure, or null when none is shown.
     */
    private var ghost: Ghost? = null
    /**
     * Parallel to vectorPoints: slot i holds the actor standing on point i, or null.
     */
    private lateinit var pointsTaken:Array<Ghost?>

    private inner class DisposeHandler : ChangeListener<Any> {
        override fun onEvent(value: Any) {
            handleDispose(value as ActorScript)
        }

        // Detaches the listener, disposes the ghost, releases its point and lowers the count.
        fun handleDispose(value: ActorScript) {
            val ghost = value.getActor() as Ghost
            ghost.dispatcher.removeListener(this)
            ghost.dispose()
            freePoint(ghost)
            ghostCount--
        }
    }

    private inner class DeathHandler : ChangeListener<Any> {
        override fun onEvent(value: Any) {
            handleDeath(value as ActorScript)
        }

        /**
         * Clears the finished death figure, then re-checks conditions, so a new death appears at
         * once if the season is still valid and warm.
         */
        fun handleDeath(value: ActorScript) {
            freePoint(ghost)
            removeGhost()
            updateGhostStatus()
        }
    }

    private val disposeListener: ChangeListener<Any> = DisposeHandler()
    private val deathListener: ChangeListener<Any> = DeathHandler()

    private fun spawnDeath() {
        // Only one death figure may exist at a time.
        if (ghost != null) {
            throw IllegalStateException("death is not null")
        }
        val displayObject = welriVex.actorsSpriteTree.createDisplayObject("DeathSymbol")
        val death = Ghost(welriVex.landscapeView, displayObject, "death")
        death.isZOrderUpdateEnabled = true
        death.zScale = 805 * welriVex.getScaleFactor()
        welriVex.getContainer().addChild(death)
        death.dispatcher.addListener(deathListener)
        val transform = welriVex.landscapeView.getTransition()
        val scale = welriVex.getScaleFactor()
        // Throws when every point is already taken.
        val spot = takeVectorPoint(death) ?: throw IllegalStateException("Required value was null.")
        death.worldX = spot.x * scale
        // A NaN y on a point means ground level.
        death.worldY = if (spot.y.isNaN()) 0f else spot.y * scale
        death.worldZ = transform.computeDepth(spot.z * scale)
        val rnd = RandomSource.Default
        death.direction = if (rnd.nextFloat() < 0.5) 1 else 2
        // The lifespan runs 10–25 s, in ms: a draw of 0.4 gives (10 + 6) × 1000 = 16000.
        val lifeSpan = (10 + 15 * rnd.nextFloat()) * 1000L
        death.lifeSpan = lifeSpan.toFloat()
        death.scale = if (welriVex.context.flags.isActive) 2f else 1f
        death.start()
        ghost = death
    }

    private fun spawnGhost() {
        p("spawnGhost()")
        ghostCount++
        val view = welriVex.landscapeView
        val scale = welriVex.getScaleFactor()
        val rnd = RandomSource.Default
        val value = if (rnd.nextFloat() < 0.5) "Ghost2Symbol" else "Ghost1Symbol"
        val symbol = welriVex.actorsSpriteTree.createDisplayObject(value)
        val ghost = Ghost(view, symbol, "ghost")
        // Ghosts dispose themselves; disposeListener then frees their point and count.
        ghost.autodispose = true
        ghost.setSpeed(0.1f)
        ghost.shouldFloat = false
        ghost.shouldFade = false
        ghost.isZOrderUpdateEnabled = true
        ghost.zScale = 805 * welriVex.getScaleFactor()
        ghost.lifeSpan = 15000f
        val spot = takeVectorPoint(ghost) ?: throw IllegalStateException("Required value was null.")
        ghost.worldX = spot.x * scale
        ghost.worldY = if (spot.y.isNaN()) 0f else spot.y * scale
        val projector = ghost.projector ?: throw IllegalStateException("Required value was null.")
        // Depth comes from the ghost's own projector, whereas the death figure uses the landscape
        // transition.
        ghost.worldZ = projector.computeDepth(spot.z * scale)
        welriVex.getContainer().addChild(ghost)
        ghost.dispatcher.addListener(disposeListener)
        ghost.start()
    }

    private fun takePoint(i: Int, target: Ghost?) {
        // A clash is only logged; the slot is still overwritten.
        if (pointsTaken[i] != null) {
            severe("GhostsController.takePoint(), point already taken, index=$i, ghost=$target")
        }
        pointsTaken[i] = target
    }

    private fun takeVectorPoint(target: Ghost?): ScrollPoint? {
        val i = findFreePoint()
        if (i == -1) {
            return null
        }
        val point = vectorPoints[i]
        takePoint(i, target)
        return point
    }

    private fun updateGhostStatus() {
        val weatherContext = welriVex.context
        val r = weatherContext.momentWeather.isSeasonValid(1) && weatherContext.isWarm()
        // Nothing to do when the wanted state already matches whether a death figure exists.
        if (r == (ghost != null)) return
        if (r) {
            spawnDeath()
        } else {
            removeGhost()
        }
    }

    private fun updateInterval() {
        interval = (
            LONG_DELAY
        )
        val context = welriVex.context
        if (context.momentWeather.isSeasonValid(1) && context.isWarm()) {
            interval = (
                SHORT_DELAY
            )
        }
    }

    private fun removeGhost() {
        val ghost = this.ghost ?: return
        freePoint(ghost)
        if (ghost.parent != null) {
            welriVex.getContainer().removeChild(ghost)
        }
        ghost.dispatcher.removeListener(
            deathListener
        )
        ghost.dispose()
        this.ghost = null
    }

    // Scans from a random point, wrapping around; -1 when every point is taken
    private fun findFreePoint(): Int {
        // Example with 4 points and slots [A, null, B, C]: starting at 2 it checks 2 and 3, wraps
        // to 0, then returns 1. When every slot is full, the loop ends back at the start index,
        // which is taken, so the result is -1.
        var i = RandomUtil.randomIndex(vectorPoints)
        val length = vectorPoints.size
        var j = 0
        while (j < length) {
            if (pointsTaken[i] == null) {
                break
            }
            if (++i == length) {
                i = 0
            }
            ++j
        }
        if (pointsTaken[i] != null) {
            i = -1
        }
        return i
    }

    private fun freePoint(target: Ghost?) {
        var i = 0
        val length = pointsTaken.size
        while (i < length) {
            // Clears only the first slot holding this actor.
            if (target == pointsTaken[i]) {
                pointsTaken[i] = null
                return
            }
            ++i
        }
    }

    /**
     * Reports false regardless of the context.
     */
    override val canSpawn: Boolean get() {
        welriVex.context
        return false
    }

    override fun onStop() {
        if (ghost != null) {
            removeGhost()
        }
    }

    override fun onContextChanged(delta: ContextDelta) {
        if (!delta.weatherChanged && !delta.seasonChanged) return
        updateInterval()
        updateGhostStatus()
    }

    override val spawnCount: Int get() {
       return 1
    }

    override fun spawnActor(z: Boolean) {
        // Extra spawn ticks do nothing while 4 ghosts are alive.
        if (ghostCount < 4) {
            spawnGhost()
        }
    }

    override fun onStart() {
        // Must follow setVectorPoints; the taken array always matches the point count.
        pointsTaken = arrayOfNulls(vectorPoints.size)
        updateInterval()
        updateGhostStatus()
    }

    companion object {
        private val SHORT_DELAY = FloatRange(1000f, 1000f)

        private val LONG_DELAY = FloatRange(60000f, 240000f)
    }
}
