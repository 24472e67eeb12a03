/*
 * Scripts a chicken that wanders and pecks around a navigation node, whose index is kept in
 * state2, and flees when something disturbs it. It flees when a pointer is released close to it, a
 * cat or dog comes near, a book falls nearby, or the graze timer runs out. onEnter registers the
 * stage-motion, event-bus and approach hooks, and onFinish removes the stage and bus ones. onThink
 * queues a new round of commands through startAction. runAway, graze and runTo clear the processor
 * queue before queuing their own moves, and startAction, scatter and onDirection are what change
 * state2.
 */
package app.chicken

import actor.actions.MoveAction
import actor.actions.MoveAction2
import actor.actions.IdleCommand as RadarRequestApi
import actor.actions.RouteToNodeAction
import actor.actions.SetModeCommand as ShowcaseItemSource
import app.chicken.ChickenActor as Chicken

import app.animation.AnimationData
import app.arena.ScriptArenaActor as ArenaScript
import app.arena.EventBus
import app.geometry.Vec2
import app.geometry.Vec3
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import app.random.RandomUtil
import app.util.GuideGate
import landscape.sound.LandscapeSounds

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

import rs.core.MpLogger
import rs.core.p
import rs.lib.mp.pixi.PointerEvent as RsMotionEvent
import rs.lib.mp.spine.SpineTrackEntry

open class ChickenActor2() : ArenaScript("chicken"), EventBus.Listener<Any?> {
    val chicken: Chicken
        get() = actor as Chicken

    /**
     * Starts at 25, and runAway chooses its escape route from this value: 25, 5 and 34 each have a
     * route, and any other value queues nothing.
     */
    private var state2 = 25
    val state3: Int
        get() {
            return state2
        }
    /**
     * Counts down by onUpdate's delta, and a value of zero or less means no timeout is pending.
     */
    private var grazeTimer = 0
    /**
     * These are the nodes a flight from 25 can end at, and arriving at either one sets state2 back
     * to 25 in onDirection.
     */
    private val restStates = listOf(27, 28)

    init {
        scriptCommands.setRate(4f)
    }

    /**
     * Takes Vec2.randomVector(100) and scales y by 0.2, then fixes the sign of y by action type.
     * For example, a roll of (60, 80) scales to (60, 16), which becomes (60, -16) for 34 and (60,
     * 36) for 5. Any other type keeps y as rolled.
     */
    private fun computeTarget(actionType: Int): Vec2 {
        val dist = 100f
        val scale = Vec2(1f, 0.2f)
        val target = Vec2.randomVector(dist).componentMultiply(scale)
        when (actionType) {
            34 -> target.components[1] = -abs(target.components[1])
            5 -> {
                target.components[1] = abs(target.components[1])
                target.components[1] += 20f
            }
        }
        return target
    }

    /**
     * Rewrites e in place into the parent's local space, so the caller's vector is changed. Hits
     * from anything other than the player are ignored while running, and the chicken flees only
     * when the distance is strictly below dist.
     */
    private fun checkPlayerProximity(e: Vec2, dist: Float, byPlayer: Boolean) {
        if (!byPlayer && this.isRunning) return
        val parent = actor.parent
        if (parent != null) {
            parent.globalToLocal(e, e)
        }
        val v2 = GuideGate.distance(e.components[0], e.components[1], actor.x, actor.y)
        if (v2 < dist) {
            runAway()
        }
    }

    private fun onStageMotion(k: RsMotionEvent) {
        // Every motion event is marked handled, even one that fails the check below.
        k.handled = true
        val up = k.isUpAction
        // Only a release with no pointer still pressed is tested, using a radius of 40.
        if (up && !k.isAnyPressed && actor.parent != null) {
            val mousePoint = Vec2(k.x, k.y)
            checkPlayerProximity(mousePoint, 40f, true)
        }
    }

    /**
     * Loops the peck animation on track 0 while easing movement toward zero, and disposes itself
     * once timeLeft reaches zero. Each update removes at most 50, so a 2000 peck lasts at least 40
     * updates however long the frames are.
     */
    inner class PeckAction(private var timeLeft: Int) : Command() {

        private val animationName = "peck"
        lateinit var track: SpineTrackEntry

        override fun onStart() {
            actor.isVisible = true
            // dispose calls track.stop(), so it depends on onStart having run first.
            track = actions.setAnimation(0, AnimationData("peck/default", true)) ?: error("Required value was null.")
        }

        override fun update(deltaTime: Float) {
            scriptCommands.approach(Vec3(0f), scriptCommands.getAcceleration(), deltaTime)
            timeLeft -= minOf(50, (deltaTime * 1000).toInt())
            if (timeLeft <= 0) this.dispose()
        }

        override fun dispose() {
            track.stop()
            super.dispose()
        }

        override fun getName(): String {
            return animationName
        }
    }



    /**
     * When action equals the current station, this queues a world-position MoveAction inside it.
     * Otherwise it adopts action as the station and routes there. After that, a peck of 1000–2999
     * is queued half the time, then one or two pairs (nextInt's upper bound is exclusive) of
     * RadarRequestApi 3000–5999 followed by a peck of 5000–8999.
     */
    private fun startAction(action: Int) {
        val target = computeTarget(action)
        if (action == this.state2) {
            val moveAction = MoveAction(action, target)
            moveAction.setUseWorldPos(true)
            this.addCommand(moveAction)
        } else {
            this.state2 = action
            this.addCommand(RouteToNodeAction(action, target, true))
        }
        if (Random.nextBoolean()) {
            this.addCommand(PeckAction(Random.nextInt(1000, 3000)))
        }
        val actions = Random.nextInt(1, 3)

        for (i in 0..<actions) {
            this.addCommand(RadarRequestApi(Random.nextInt(3000, 6000)))
            this.addCommand(PeckAction(Random.nextInt(5000, 9000)))
        }
    }

    /**
     * From 25 the route goes to 27 or 28 at random, from 5 it goes through 18 to 28, and from 34
     * it goes through 3 and 26 to 28. Only the last move of each route uses world position, and
     * state2 itself is not changed here.
     */
    private fun runAway() {
        if (this.isLogging && MpLogger.rd) p( "===" + actor.name + ".runAway()")
        processor.stop()
        when (state2) {
            25 -> {
                val station = restStates.random(Random)
                val moveAction = MoveAction(station)
                moveAction.setUseWorldPos(true)
                this.addCommand(moveAction)
            }

            5 -> {
                this.addCommand(MoveAction(18))
                val moveAction = MoveAction(28)
                moveAction.setUseWorldPos(true)
                this.addCommand(moveAction)
            }

            34 -> {
                this.addCommand(MoveAction(3))
                this.addCommand(MoveAction(26))
                val moveAction = MoveAction(28)
                moveAction.setUseWorldPos(true)
                this.addCommand(moveAction)
            }
        }
    }

    override fun onThink() {
        // While there is no spine state, nothing is queued this tick.
        if (this.spineObject.state.isNull()) {
            return
        }

        // While the flag is set, each think queues only a RadarRequestApi wait.
        if(this.checkActorFlag) {
            val action = RadarRequestApi(Random.nextInt(3000, 6000))
            this.addCommand(action)
            return
        }
        if (this.chicken.isPecking()) this.addCommand(CrouchAction())
        // Passing the current station takes startAction's same-node branch, so the chicken keeps
        // moving within its station.
        this.startAction(this.state2)
    }

    /**
     * Plays idle/crou, and on start loads a random rooster sound at full volume.
     */
    inner class CrouchAction : PlayAnimationCommand("idle/crou") {
        override fun onStart() {
            super.onStart()
            this@ChickenActor2.actor.sound.loadSound(RandomUtil.pickRequired(LandscapeSounds.roosterSounds) as String, volume = 1.0f)
        }
    }

    override fun onApproach(data: ApproachData) {
        // The cat radius is 70 and the dog radius is 110, both registered in onEnter, and a
        // missing dist throws.
        val dist = data.dist ?: error("Required value was null.")
        when (dist.name) {
            "cat", "dog" -> this.runAway()
        }
    }

    override fun onDirection(direction: Int) {
        // Directions other than 25, 34, 27 and 28 are ignored.
        when(direction) {
            in this.restStates -> { this.startWalking(); this.state2 = 25 }
            25, 34 -> { this.startWalking() }
        }
    }

    /**
     * Setting grazeTimer to 0 cancels any pending timeout before the queue is cleared and the
     * actions for index are queued.
     */
    fun graze(index: Int) {
        if (this.isLogging && MpLogger.rd) p( "===" + actor.name + ".graze()")
        this.grazeTimer = 0
        this.startWalking()
        this.processor.stop()
        this.startAction(index)
    }

    override fun onCommandStart(v: Command) {
        super.onCommandStart(v)

        // Only commands that start during the walk animation change the speed.
        val animation = this.arenaActor.currentBaseAnimation
        if (animation != "walk") return

        val peckNodeWorld = arenaActor.navigation.getNode(25).getPosition()
        val v2 = this.getOffsetPosition().minus(peckNodeWorld) // position from station
        val l2 = sqrt(v2.components[0] * v2.components[0] + v2.components[1] * v2.components[1])
        // The distance is measured from node 25, and beyond 200 the speed triples. For example, an
        // offset of (300, 0) gives l2 = 300, which selects three times walkSpeed.
        val speed = if (l2 > 200f) this.arenaActor.walkSpeed * 3f else this.arenaActor.walkSpeed
        this.scriptCommands.speedScale = speed
    }

    /**
     * Returns true when the nearest node is the current station and the chicken is not running.
     */
    fun isAtStation(): Boolean {
        val nodeIndex: Int = arenaActor.navigation.nearestNodeId(this.getOffsetPosition())
        return this.state2 == nodeIndex && !this.isRunning
    }

    override fun onFinish() {
        super.onFinish()
        // Unregisters the same handlers that onEnter adds, so a finished actor gets no stage or bus
        // callbacks.
        arenaActor.landscapeView.getView().requireStage().onMotion.remove(::onStageMotion)
        eventBus.unsubscribeAll(this@ChickenActor2)
    }

    open fun onBookFallEvent(event: EventBus.Event) {
        // Reacts only while not running, and flees when the sender is less than 100 away.
        if (event.type == "book_fall" && !this.isRunning) {
            val position = this.getOffsetPosition()
            val book = event.sender ?: error("Required value was null.")
            val v2 = position.minus(book.getOffsetPosition())
            val distance = sqrt(v2.components[0] * v2.components[0] + v2.components[1] * v2.components[1])
            if (distance < 100f) this.runAway()
        }
    }

    override fun onEvent(e: Any?) {
        this.onBookFallEvent(e as EventBus.Event)
    }

    /**
     * Switches to run mode, moves to node index shifted by a computeTarget offset, then switches
     * back to walk. state2 stays as it was.
     */
    fun runTo(index: Int) {
        if (this.isLogging && MpLogger.rd) p("===" + actor.name + ".runTo()")
        val target = computeTarget(index)
        this.processor.stop()
        this.addCommand(ShowcaseItemSource("run"))
        this.addCommand(MoveAction2())
        val moveAction = MoveAction(index)
        moveAction.setOffset(target)
        moveAction.setUseWorldPos(true)
        this.addCommand(moveAction)
        this.addCommand(ShowcaseItemSource("walk"))
    }

    /**
     * Places the actor at once without queuing commands: the node position plus a random offset
     * plus this.offset. The x and y components become worldX and worldZ.
     */
    fun scatter(index: Int) {
        if (this.isLogging && MpLogger.rd) p("===" + actor.name + ".scatter($index)")
        val nodePos = arenaActor.navigation.getNode(index).getPosition()
        val offset = computeTarget(index)
        val target = nodePos + offset
        actor.worldX = target.components[0] + this.offset.components[0]
        actor.worldZ = target.components[1] + this.offset.components[1]
        this.state2 = index
    }

    fun setGrazeTimer(timer: Int) {
        // A countdown that is already running is neither extended nor shortened.
        if (this.grazeTimer <= 0) this.grazeTimer = timer
    }

    override fun onEnter() {
        this.chicken.skinName = ""
        actor.isVisible = true
        this.scriptCommands.speedScale = arenaActor.walkSpeed
        // Picks direction 1 or 2 at random.
        actor.direction = if (!Random.nextBoolean()) 2 else 1
        this.resetAnimation()
        arenaActor.landscapeView.getView().requireStage().onMotion.add(::onStageMotion)
        eventBus.subscribe("book_fall", this)
        this.addApproach(ApproachData("cat", radius = 70f))
        this.addApproach(ApproachData("dog", radius = 110f))
    }

    override fun onUpdate(delta: Long) {
        if (this.grazeTimer > 0) {
            this.grazeTimer -= delta.toInt()
            // Once the timer reaches zero or below it stays there, so runAway fires a single time
            // per arming.
            if (this.grazeTimer <= 0) this.runAway()
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Blending between peck/default and idle/default takes 1 in either direction, and every
        // other pair is left to the base class.
        if (cur == "peck/default" && next == "idle/default") return 1f
        if (cur == "idle/default" && next == "peck/default") return 1f
        return super.getTransitionTime(cur, next)
    }

    companion object
}
