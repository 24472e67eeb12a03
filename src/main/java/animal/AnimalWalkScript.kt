/*
 * Drives an Animal actor on walks between village levels and on turns. startWalkTo asks the animal
 * for a travel estimate and queues a delay, then a callback that moves the animal onto the next
 * level just off one viewport edge. findCandidateLevels and pickTurnLevel choose a slot ahead of
 * the animal on the current level whose vertical node leads to a reachable neighbour. TurnActivity
 * plays the base animation's turn clip and, when it completes, flips the script's direction and
 * sets a new x velocity. The direction property reads and writes the actor's own facing, so
 * walkToLevel and TurnActivity change the same state.
 */
package animal

import actor.actions.CommandGo
import app.animation.AnimationData
import app.arena.ArenaLayout.BaseId
import animal.CatPose as BasePose
import app.arena.ScriptArenaActor as ArenaScript
import app.arena.ArenaTarget
import app.arena.InputResult
import app.geometry.Vec3
import app.log.Log2
import app.physics2.Command
import app.scene.walk.VillageLevel
import app.scene.walk.VillageMap
import app.util.DirectionUtil
import app.village.VillageArena
import kotlin.math.abs
import kotlin.random.Random

abstract class AnimalWalkScript(id: String) : ArenaScript(id) {
    val animal: Animal
        get() = arenaActor as Animal

    val villageArena: VillageArena
        get() = spineRoot as VillageArena

    val villageLevel: VillageLevel
        get() = animal.villageLevel

    val currentLevelId
        get() = animal.levelIdValue

    val villageLevelMap: VillageMap
        get() = villageArena.levels

    /**
     * Returns null, meaning no clip is needed, when both angles are nonzero and differ by less
     * than 90. Otherwise it returns the current base animation's "/turn" clip. For example, angles
     * 30 and 100 differ by 70, which gives null; an angle of 0 on either side always gives the
     * turn clip.
     */
    open fun resolveAnimationClips(cur: String, next: String): Array<String>? {
        val fromAngle = animal.getAngleByName(cur).toInt()
        val toAngle = animal.getAngleByName(next).toInt()
        if (fromAngle != 0 && toAngle != 0 && abs(fromAngle - toAngle) < 90) {
            return null
        }
        return arrayOf(arenaActor.currentBaseAnimation + "/turn")
    }

    /**
     * Clips whose last path segment contains "turn", and any clip under "walk/transition/", switch
     * with zero transition time; all others use the parent's timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        val lastSegment = cur.substringAfterLast("/")
        if (lastSegment.contains("turn")) return 0f
        else if (cur.startsWith("walk/transition/")) return 0f
        return super.getTransitionTime(cur, next)
    }

    /** The actor's facing (1 or 2), as the script turns it. */
    var direction: Int
        get() = arenaActor.direction
        set(value) {
            arenaActor.direction = value
        }

    /**
     * The level's walk distance for the current facing; isPastTarget measures worldX against it.
     */
    protected val targetX: Float
        get() = villageLevel.walkDistance(direction)
    private var walking = true

    /**
     * The animal's walkScript points at the sub-script only while it runs; the completion block
     * resets it to null.
     */
    protected fun attachScript(script: ArenaScript) {
        animal.walkScript = script
        runSubScript(script) {
            animal.walkScript = null
        }
    }

    fun playPose(pose: BasePose) {
        val activity = animal.poseActivity(pose)
        add(activity)
    }

    /**
     * The delay is the travel estimate, plus 30000 ms when scriptDirection differs from the
     * animal's facing. In that case walkToLevel receives the mirror of scriptDirection instead of
     * the mirror of the facing. For example, with facing 1 and scriptDirection 2, the delay is the
     * estimate plus 30000 and walkToLevel gets mirror(2). walkTo passes the animal's own facing,
     * so it never adds the extra delay. The callback is queued after the delay, so it runs once
     * the delay ends.
     */
    fun startWalkTo(nextLevelId: 	BaseId, scriptDirection: Int, callback: (() -> Unit)? = null) {
        walking = true
        val estimateTime = animal.estimateTravelTime(nextLevelId)
        val actorDirection = animal.direction
        val realDirection = DirectionUtil.mirrorDirection(actorDirection)
        var delay = estimateTime
        var delayDirection = realDirection
        if (scriptDirection != actorDirection) {
            delay += 30_000L
            delayDirection = DirectionUtil.mirrorDirection(scriptDirection)
        }
        addDelay(delay); addCallback { walkToLevel(delayDirection, nextLevelId, callback) }
    }

    fun walkTo(nextLevelId: BaseId, callback: (() -> Unit)? = null) {
        startWalkTo(nextLevelId, animal.direction, callback)
    }

    /** Places the animal on [nextLevelId] at the edge it enters from, once the walk delay has passed. */
    private fun walkToLevel(direction: Int, nextLevelId: BaseId, callback: (() -> Unit)?) {
        // Works only while the animal has a stage. Without one it logs the animal name, the script
        // id and the disposed flag, then throws. worldX is placed off the viewport on the side
        // mirrored from the new direction.
        if (animal.stage != null) {
            animal.direction = direction
            animal.setLevelId(nextLevelId)
            animal.worldX = animal.getOffViewportWorldX(DirectionUtil.mirrorDirection(direction))
            walking = false
            if (callback != null) callback.invoke()
            return
        }
        Log2.warn("animal", animal.name)
        Log2.warn("script", scriptId)
        Log2.putBoolean("animal.isDisposed", animal.isDisposed)
        error("stage is null")
    }

    /**
     * The map is keyed by vertical node id, so a later slot with the same node id replaces an
     * earlier one. Slots behind the animal are skipped: sign of facing times (projected x minus
     * worldX) is below zero. The method throws when a matching vertical node has no neighbouring
     * level.
     */
    private fun findCandidateLevels(): MutableMap<Int?, ArenaTarget?> {
        val targets = mutableMapOf<Int?, ArenaTarget?>()
        for (target in villageLevel.slots) {
            if (target == null) continue
            val projectedArenaX = ArenaTarget.resolveNodeX(arenaActor, target)
            val directionSign = DirectionUtil.getSignOf(animal.direction)
            if (directionSign * (projectedArenaX - animal.worldX) < 0) continue

            for (node in target.nodes) {
                val nodeId = node.nodeId
                if (!DirectionUtil.isVertical(nodeId)) continue
                if (!node.matches(animal.direction)) continue

                val nextLevel = animal.findLevel(nodeId)
                if (nextLevel == null) {
                    error("level not found, levelId=${currentLevelId}, vDirection=${nodeId}")
                }
                if (!isLevelReachable(currentLevelId, nextLevel.levelId)) continue

                targets.put(nodeId, target)
            }
        }
        return targets
    }

    /**
     * Picks uniformly among the distinct node ids and returns null when there are none.
     */
    fun pickTurnLevel(): ArenaTarget? {
        val targets = findCandidateLevels()
        if (targets.isEmpty()) return null
        val index = Random.nextInt(targets.size)
        return targets.getValue(targets.keys.elementAt(index))
    }

    /**
     * By default every level counts as reachable; subclasses can narrow this.
     */
    open fun isLevelReachable(from: BaseId, to: BaseId): Boolean { return true }

    /**
     * True only when the animal is beyond targetX in its facing direction; standing exactly at the
     * target gives false.
     */
    protected fun isPastTarget(): Boolean {
        val dist = (animal.worldX - this.targetX) * DirectionUtil.getSignOf(direction)
        return dist > 0
    }

    /**
     * Accepts only direction 1 or 2. It finishes at once when the script already faces that
     * direction.
     */
    inner class TurnActivity(private val direction: Int) : Command() {
        private val speed = 2f // the value the comment below shows
        private val label: String
        var inPlace: Boolean = false

        init {
            label = "turn(" + DirectionUtil.getDirectionName(this.direction) + ")"
            require(this.direction in listOf(1, 2))
        }

        private val turnAnimName: String
            get() {
                if (inPlace) return "turn_in_place"
                return "turn"
            }

        override fun start() {
            actor.isVisible = true
            if (direction == this@AnimalWalkScript.direction) {
                finish()
                return
            }

            var animationName = arenaActor.currentBaseAnimation + "/" + turnAnimName
            val spineState = arenaActor.spineObject.state
            // When the clip is missing, the name is built again from currentBaseAnimation after
            // startWalking.
            if (!spineState.hasAnimation(animationName)) {
                startWalking()
                animationName = arenaActor.currentBaseAnimation+ "/" + turnAnimName
            }

            actions.play(0, AnimationData(animationName, false))
        }

        override fun update(t: Float) {
            scriptCommands.applyForceVector(Vec3(0f), 4f, t)

            val entries = arenaActor.trackEntries
            val entry = entries[0]
            if (entry == null) {
                Log2.report(IllegalStateException("Animation missing on track, actor.name=${actor.name}, animationName=${turnAnimName}"))
                finish()
                return
            }

            // On completion the script direction is mirrored, not set to the requested value.
            // Velocity is zeroed, then x is set to speed times sign divided by pathLength. For
            // example, speed 2, sign -1 and pathLength 4 give -0.5. This is scaled by speedScale
            // only when the base animation is "walk".
            if (entry.isComplete) {
                this@AnimalWalkScript.direction = DirectionUtil.mirrorDirection(this@AnimalWalkScript.direction)
                scriptCommands.velocity.x = 0f
                scriptCommands.velocity.y = 0f
                scriptCommands.velocity.z = 0f
                scriptCommands.velocity.x = speed * DirectionUtil.getSignOf(this@AnimalWalkScript.direction) / scriptCommands.pathLength
                if (arenaActor.currentBaseAnimation == "walk") {
                    scriptCommands.velocity.x *= arenaActor.speedScale
                }
                finish()
            }
        }

        override fun getName(): String {
            return label
        }

        /**
         * Clears the forceDirection flag that Animal.reset sets, on every ending, including the
         * early ones.
         */
        override fun finish() {
            animal.forceDirection = false
            super.finish()
        }
    }

    /**
     * Passes on every activity request; runExitSequence queues a CommandGo that ends at its
     * target.
     */
    class ExitOffscreenScript : ArenaScript("ExitOffscreen") {
        override fun resolveActivity(activityId: String): InputResult {
            return InputResult.PASS
        }

        fun runExitSequence() {
            val go = CommandGo()
            go.setEndAtTarget(true)
            add(go)
        }
    }
}
