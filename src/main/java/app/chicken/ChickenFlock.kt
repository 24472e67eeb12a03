/*
 * Manages a small flock of animated chickens in an arena: a rooster and three or four hens are
 * created up front and added to the arena's container. startRound decides at random whether the
 * flock is active and loads every chicken with one shared delay. When those loads finish, a
 * repeating timer starts that moves the flock between show and hide phases. Rain, a scare point
 * and placement around a position adjust each chicken's script afterwards, and the disposed flag
 * keeps a late load from restarting the timer after dispose.
 */
package app.chicken

import app.animation.SpineActor
import app.arena.Arena
import app.geometry.Vec2
import app.time.Timer
import app.village.VillageLandscape
import kotlin.random.Random
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.task.LoadTask
import rs.core.task.TaskResult
import rs.lib.mp.pixi.DisplayObjectContainer

class ChickenFlock(private val arena: Arena) {
    private val timer = Timer(600000)
    /**
     * The upper bound of nextInt is exclusive, so this is 3 or 4. With the rooster the list holds
     * 4 or 5 actors, which fits the five slots in placeChickens.
     */
    private val chickenCount = Random.nextInt(3, 5)
    /**
     * One value is picked per round and given to every chicken as its scatter and graze delay.
     */
    private val delays = listOf(25, 34, 5)
    private val chickens = ArrayList<ChickenActor>()
    /**
     * Always the first entry of chickens, so it is index 0 in placeChickens and takes the idle
     * pose instead of pecking.
     */
    private val rooster: ChickenActor
    private var active = false
    /**
     * Set only by dispose. startIfAllowed checks it, so a load that finishes after disposal does
     * not restart the cycle.
     */
    private var disposed = false

    init {
        this.rooster = createChicken("rooster")
        this.chickens.add(this.rooster)
        for (i in 0 until this.chickenCount) {
            this.chickens.add(createChicken("chicken"))
        }
    }

    private fun createChicken(prefix: String): ChickenActor {
        val spineActor = ChickenActor(this.arena)
        spineActor.extraAtlases = arrayOf(prefix + ".skel")
        // Only the rooster starts with the pecking flag set.
        spineActor.setPecking(prefix == "rooster")
        container.addChild(spineActor)
        return spineActor
    }

    /**
     * Read from the arena on each access rather than cached.
     */
    private val container: DisplayObjectContainer
        get() = this.arena.getContainer()

    private val village: VillageLandscape
        get() {
            val landscape = this.arena.landscape
            return landscape as VillageLandscape
        }

    private val isRainy: Boolean
        get() = village.context.weather.sky.precipitation.isRain()

    private fun startIfAllowed() {
        if (!this.disposed) {
            startCycle()
        }
    }

    // Each timer tick alternates between showing the flock and sending it away
    private fun startCycle() {
        this.timer.setPhase("show")
        this.timer.onTick.removeAll()
        this.timer.onTick.addListener(object : ChangeListener<Any?> {
            override fun onEvent(event: Any?) {
                val isRainy = village.context.weather.sky.precipitation.isRain()
                // When the round was rolled inactive, this list is empty, so ticks only flip
                // phases and touch no chicken.
                val spineActors = if (active) this@ChickenFlock.chickens else emptyList()
                if (this@ChickenFlock.timer.getPhase() == "show") {
                    // Show phase: each chicken is reloaded and re-added, and idle ones get a graze
                    // timer from 0 to 499. The next tick comes after 420000 and takes the hide
                    // branch.
                    for (spineActor in spineActors) {
                        val chicken = spineActor.script as ChickenActor2
                        spineActor.loadAsync { actor ->
                            container.addChild(spineActor)
                            if (!chicken.isRunning) {
                                chicken.setGrazeTimer(Random.nextInt(500))
                            }
                        }
                    }
                    this@ChickenFlock.timer.setPhase("hide")
                    this@ChickenFlock.timer.setDelay(420000L)
                    return
                }
                // Hide phase: in dry weather the chickens graze with 25 and the phase returns to
                // show. In rain the phase stays hide, so the next tick, 600000 later, checks the
                // weather again.
                if (!isRainy) {
                    for (spineActor in spineActors) {
                        val chicken = spineActor.script as ChickenActor2
                        spineActor.loadAsync { actor ->
                            container.addChild(spineActor)
                            chicken.graze(25)
                        }
                    }
                    this@ChickenFlock.timer.setPhase("show")
                }
                this@ChickenFlock.timer.setDelay(600000L)
            }
        })
        this.timer.start()
    }

    /**
     * Stops the cycle and resets the script of each live chicken, but leaves disposed false, so a
     * later startRound can run again.
     */
    fun resume() {
        this.timer.onTick.removeAll()
        this.timer.stop()
        for (spineActor in this.chickens) {
            if (!spineActor.isDisposed) {
                spineActor.resetScript()
            }
        }
    }

    /**
     * Marks the flock disposed before stopping the timer and disposing each actor. The list is
     * then emptied, so later loops see no chickens.
     */
    fun dispose() {
        this.disposed = true
        this.timer.onTick.removeAll()
        this.timer.stop()
        for (spineActor in this.chickens) {
            if (!spineActor.isDisposed) {
                spineActor.dispose()
            }
        }
        this.chickens.clear()
    }

    /**
     * Chickens whose script is not yet assigned are skipped.
     */
    fun forEachChicken(action: (ChickenActor2) -> Unit) {
        for (spineActor in this.chickens) {
            (spineActor.script as ChickenActor2?)?.let { action.invoke(it) }
        }
    }

    fun startRound() {
        // The flock is active on a coin flip, or always when MpLogger.rd is set.
        val isRolledOn = Random.nextFloat() < 0.5f || MpLogger.rd
        this.active = isRolledOn
        if (isRolledOn) {
            val randomElement = this.delays.random(Random)
            val loadTask = LoadTask()
            loadTask.isWatcher = true
            // restartShow runs when this combined task finishes and starts the cycle unless the
            // flock was disposed in the meantime. The inactive path below starts the cycle at
            // once.
            loadTask.setOnFinishCallbackFun { task ->
                restartShow(this, task)
            }
            for (spineActor in this.chickens) {
                val task = spineActor.loadAsync { actor ->
                    prepareChicken(spineActor, randomElement, actor)
                }
                loadTask.addOrNot(task)
            }
            return
        }
        startIfAllowed()
    }

    fun createLoadTask(): LoadTask {
        return this.rooster.createLoadTask()
    }

    /**
     * Scares every scripted chicken within 100 units of the given nav-graph node's position.
     */
    fun scatterFrom(position: Int) {
        val center = arena.navGraph.getNode(position).getPosition()
        forEachChicken { script ->
            scareIfNear(center, 100f, position, script)
        }
    }

    /**
     * Runs only for an active flock. In rain, chickens at their station get a graze timer from
     * 20000 to 27999. In dry weather, running chickens are sent to graze with 25.
     */
    fun updateChickenTimers() {
        if (this.active) {
            for (spineActor in this.chickens) {
                val chicken = spineActor.script as ChickenActor2?
                if (chicken != null) {
                    if (isRainy) {
                        if (chicken.isAtStation()) {
                            chicken.setGrazeTimer(Random.nextInt(20000, 28000))
                        }
                    } else if (chicken.isRunning) {
                        chicken.graze(25)
                    }
                }
            }
        }
    }

    /**
     * The chicken at index i takes slot i, so the flock must never exceed the five slots listed
     * here.
     */
    fun placeChickens(position: Vec2) {
        val slots = arrayOf(
            PeckSpot(-70f, -30f, 1, 34),
            PeckSpot(20f, 0f, 1, 12),
            PeckSpot(-30f, 25f, 2, 12),
            PeckSpot(48f, 25f, 2, 12),
            PeckSpot(50f, -35f, 1, 12)
        )
        for ((index, chicken) in this.chickens.withIndex()) {
            chicken.loadAsync { actor ->
                peckPose(index, slots, position, actor)
            }
        }
    }

    /**
     * Holds an offset from the placement point, a facing direction, and the value passed as the
     * pose's animation frame.
     */
    private class PeckSpot(
        val offsetX: Float,
        val offsetY: Float,
        val direction: Int,
        val animation: Int
    )

    companion object {
        private fun peckPose(
            index: Int,
            slots: Array<PeckSpot>,
            position: Vec2,
            actor: SpineActor
        ) {
            actor.isVisible = true
            val peck = index != 0
            val spot = slots[index]
            // Index 0, the rooster, crouches idle, and every other chicken pecks.
            actor.setAnimationFrame(if (peck) "peck/default" else "idle/crou", spot.animation)
            actor.direction = spot.direction
            // Offsets are taken from position, so each call sets the same absolute place.
            actor.worldX = position.components[0] + spot.offsetX
            actor.worldZ = position.components[1] + spot.offsetY
        }

        /**
         * The task result is ignored; only the disposed check decides whether the cycle starts.
         */
        private fun restartShow(flock: ChickenFlock, task: TaskResult) {
            flock.startIfAllowed()
        }

        /**
         * Each chicken gets its own new script, which scatters and then grazes with the same round
         * delay.
         */
        private fun prepareChicken(actor: SpineActor, delay: Int, spineActor: SpineActor?) {
            val script = ChickenActor2()
            actor.runScript(script)
            script.scatter(delay)
            script.graze(delay)
        }

        private fun scareIfNear(
            position: Vec2,
            radius: Float,
            delay: Int,
            script: ChickenActor2
        ) {
            val distance = Vec2(
                script.actor.worldX,
                script.actor.worldZ
            ).minus(position)
            // Squared lengths are compared to avoid a square root. An offset of (60, 80) gives
            // 3600 + 6400 = 10000, equal to 100 squared, so it still counts as near.
            if ((distance.components[0] * distance.components[0]) + (distance.components[1] * distance.components[1]) <= radius * radius) {
                script.runTo(delay)
                // After the run, the chicken queues an idle command lasting a random 20000 to
                // 24999.
                script.addCommand(actor.actions.IdleCommand(Random.nextInt(20000, 25000)))
            }
        }
    }
}
