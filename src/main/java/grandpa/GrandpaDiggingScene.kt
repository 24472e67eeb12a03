/*
 * Runs a grandpa scene that walks him to one of two navigation nodes, digs along the ground with a
 * looping spine animation, and in one variant finishes with a deep hole that ends in a climb-out,
 * an oil jet or a chest. onStart picks the node and queues the walk, and onThink queues the next
 * batch of Command objects based on startState, the clip on track 0 and the elapsed time. The
 * inner commands play track-0 clips, toggle carried props through the set*Visible helpers, and
 * DigRepeatAction pushes the actor forward with a speed that computeDigSpeed supplies. The
 * commands share targetPosition, digPosition, fading, the visibility flags and oilJet, and update
 * fades the oil jet once fading is set.
 */
package grandpa

import actor.actions.ClearAction
import actor.actions.IdleAction
import actor.actions.MoveAction
import actor.actions.RouteToNodeAction
import app.animation.SpineActor
import app.arena.EventBus
import app.arena.FinishTask
import app.geometry.Vec2
import app.physics2.Command
import app.physics2.DelayAction
import app.random.RandomUtil
import app.util.DirectionUtil
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.AnimationActions
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Extends GrandpaBase under the key "grandpa_digging" and registers as an event-bus listener;
 * onDispose unsubscribes it.
 */
class GrandpaDiggingScene : GrandpaBase("grandpa_digging"), EventBus.Listener<Any> {
    /**
     * Toggles the carried shovel through setShovelVisible and finishes inside start, so it takes
     * no time in the queue.
     */
    inner class ShowSpadeAction(private val visible: Boolean) : Command() {
        override fun getName(): String = "showSpade($visible)"

        override fun start() {
            setShovelVisible(visible)
            finish()
        }
    }

    /**
     * Plays the one-shot treasure clip, and the block given to waitForTrack makes the chest
     * visible once track 0 is done.
     */
    inner class TreasureAction : Command() {
        override fun getName(): String = "treasure"

        override fun start() {
            actions.playAnimation(0, "diging/dig_treasure", false)
        }

        override fun update(deltaSeconds: Float) {
            waitForTrack(0, deltaSeconds) {
                setChestVisible(true)
            }
        }
    }

    /**
     * count is a horizontal distance in world units, measured from the x where this command
     * started.
     */
    inner class DigRepeatAction(private val count: Int) : Command() {
        override fun getName(): String = "digs($count)"

        override fun start() {
            val owner = this@GrandpaDiggingScene
            // Overwrites the node position that onStart stored, so each dig run measures its
            // distance from its own start.
            owner.targetPosition = owner.getOffsetPosition()
            val entry = owner.actions.playAnimation(0, "diging/dig", true)
            owner.attachListener(entry)
        }

        override fun update(deltaSeconds: Float) {
            val owner = this@GrandpaDiggingScene
            val facing = DirectionUtil.getSignOf(owner.direction)
            val speed = owner.actor.getCurrentAngle()
            // The speed comes from the angle function that onStart wires to computeDigSpeed.
            // Outside the push window the speed is 0, so a zero vector is applied with factor 6f
            // instead of speedScale.
            owner.scriptCommands.applyGroundForce(Vec2(speed * facing, 0f), if (speed > 0f) owner.scriptCommands.speedScale else 6f, deltaSeconds)
            val dx = abs(actor.worldX - owner.targetPosition.components[0])
            // With count 10 and a start x of 400, the command ends once worldX reaches 410 or 390,
            // or sooner at the 180 s limit.
            if (owner.digFinished || owner.elapsedSeconds > 180f || dx >= count) {
                finish()
            }
        }
    }

    /**
     * depth selects the ending: 0 climbs out, 1 sprays oil, 2 throws out a chest, 3 throws out the
     * shovel.
     */
    inner class DigDeepAction(private val depth: Int) : Command() {
        override fun getName(): String = "digDeep"

        /**
         * Plays the throw clip followed by the climb-out and hole clips, which are passed an extra
         * true flag, and hooks sound events on the first and last entries.
         */
        private fun playShovelThrow(owner: GrandpaDiggingScene) {
            val entry = owner.actions.playAnimation(0, "diging/throw_out_shovel", false)
            owner.attachListener(entry)
            owner.actions.playAnimation(0, "diging/climb_out_shovel", false, true)
            owner.attachListener(owner.actions.playAnimation(0, "diging/hole_shovel", false, true))
        }

        /**
         * Uses the same clip pattern as the shovel ending but hooks sounds only on the throw, and
         * hides the shovel.
         */
        private fun playTreasureThrow(owner: GrandpaDiggingScene) {
            val entry = owner.actions.playAnimation(0, "diging/throw_out_treasure", false)
            owner.attachListener(entry)
            owner.actions.playAnimation(0, "diging/climb_out_treasure", false, true)
            owner.actions.playAnimation(0, "diging/hole_treasure", false, true)
            owner.setShovelVisible(false)
        }

        /**
         * Attaches no sound listener, and starts oil_jet only if the oil spine has finished
         * loading.
         */
        private fun playOilThrow(owner: GrandpaDiggingScene) {
            owner.actions.playAnimation(0, "diging/throw_out_oil", false)
            owner.actions.playAnimation(0, "mini_scene/scratch_head", false, true)
            val oilSpine = owner.findOilSpineObject()
            oilSpine?.setAnimation(0, "oil_jet", false)
            owner.setShovelVisible(false)
        }

        private fun finishClimbOut(owner: GrandpaDiggingScene) {
            owner.actions.playAnimation(0, "diging/climb_out", false)
            owner.setShovelVisible(false)
        }

        /**
         * The follow-up ending is chained to the completion of the dig_hole entry, so a null entry
         * leaves only the hole clip. A default mix of 0 makes the oil spine switch clips without
         * blending.
         */
        override fun start() {
            val owner = this@GrandpaDiggingScene
            val entry = owner.actions.playAnimation(0, "diging/dig_hole", false)
            owner.attachListener(entry)
            owner.oilJet?.direction = actor.direction
            owner.findOilSpineObject()?.setDefaultMix(0f)
            owner.findOilSpineObject()?.setAnimation(0, "dig_hole", false)
            when (depth) {
                0 -> entry?.runOnComplete { finishClimbOut(owner) }
                1 -> entry?.runOnComplete { playOilThrow(owner) }
                2 -> entry?.runOnComplete { playTreasureThrow(owner) }
                3 -> entry?.runOnComplete { playShovelThrow(owner) }
            }
        }

        override fun update(deltaSeconds: Float) {
            val owner = this@GrandpaDiggingScene
            // Every frame keeps the oil jet shown for every depth and pinned to the actor, 4 units
            // higher in y.
            owner.oilJet?.isVisible = true
            owner.oilJet?.worldX = actor.worldX
            owner.oilJet?.worldY = actor.worldY + 4f
            owner.oilJet?.worldZ = actor.worldZ
            // When track 0 is done, fading starts the nine-second alpha fade in update, and depths
            // 2 and 3 reveal their props.
            waitForTrack(0, deltaSeconds) {
                owner.fading = true
                when (depth) {
                    2 -> owner.setChestVisible(true)
                    3 -> {
                        owner.setShovelVisible(true)
                        owner.setSpadeVisible(true)
                    }
                }
            }
        }
    }

    /**
     * Records the start x of a new dig line. onThink compares the actor's x against it to decide
     * when the line is too long.
     */
    inner class BeginLineAction : Command() {
        override fun getName(): String = "beginLine"

        override fun start() {
            digPosition = getOffsetPosition()
            finish()
        }
    }

    /**
     * Plays any named clip once on track 0 and stays active through waitForTrack.
     */
    inner class PlayAnimationAction(private val animName: String) : Command() {
        override fun getName(): String = "action($animName)"

        override fun start() {
            actions.playAnimation(0, animName, false)
        }

        override fun update(deltaSeconds: Float) {
            waitForTrack(0, deltaSeconds)
        }
    }

    /**
     * Picked once per scene: 0 loops open-ended digging in onThink, while 1 digs one short line
     * and then a deep hole.
     */
    private val startState = RandomUtil.pickRequired(arrayOf(0, 1))
    /**
     * Holds the navigation node chosen in onStart (36 or 20) and later serves as the MoveAction
     * target on the way home.
     */
    private var variant = 0
    private var digFinished = false
    private var fading = false
    /**
     * The three flags mirror the props so that the set*Visible helpers skip redundant add or
     * remove calls.
     */
    private var spadeVisible = false
    private var shovelVisible = false
    private var chestVisible = false
    /**
     * Created in onInit and released in onDispose, and null until then.
     */
    private var oilJet: SpineActor? = null
    private var targetPosition = Vec2(0f, 0f)
    private var digPosition = Vec2(0f, 0f)
    /**
     * Used by getRotationAnim to pick turn clips for digging animations.
     */
    private val digAnimations = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val oilAnimations = arrayOf("dig_hole", "idle", "oil_jet")

    /**
     * Unavailable while the environment is locked or in winter.
     */
    override fun isAvailable(): Boolean {
        return !environment.isLocked && getSeason() != "winter"
    }

    override fun onInit() {
        super.onInit()
        villageArena.actorFactory.createActor("grandpa", "chest", "animation", 1f)
        villageArena.actorFactory.createActor("grandpa", "shovel", "animation", 1f)
        // Unlike the other two actors, the oil jet takes the grandpa's scale and is kept for later
        // positioning and fading.
        val oil = villageArena.actorFactory.createActor("grandpa", "diging_add", "oil_jet", actor.scale)
        oil.setFacing(1)
        oilJet = oil
    }

    protected override fun onStart() {
        human.flipPending = true
        actor.setAngleFunction(this::computeDigSpeed)
        var targetOffset = Vec2(0f)
        // For node 20, the offset is 0.99 of the vector from node 3 to node 20. For example, node
        // 3 at x 100 and node 20 at x 200 give an offset of 99 and a target x of 299.
        listOf(36, 20).random().let { target ->
            variant = target
            if (target == 20) {
                val direction = navigation.getNode(target).getPosition()
                    .minus(navigation.getNode(3).getPosition())
                    .scale(0.99f)
                targetOffset = direction
                targetPosition = navigation.getNode(target).getPosition().plus(direction)
            } else {
                targetPosition = navigation.getNode(target).getPosition()
            }
        }
        // With flag 1 the grandpa is placed at the dig spot directly, and the walk is skipped.
        if (this.hasFlag(1)) {
            placeAt(variant, targetOffset)
            if (variant == 20) {
                direction2 = 2
            }
            return
        }
        // One start in five plays the forgot-something intro before the spade is shown.
        if (random.nextInt(5) == 0) {
            addHomeOutSpawn()
            startIntro(variant)
            addCommand(ShowSpadeAction(true))
            addHomeOutSpawn()
        } else {
            addCommand(ShowSpadeAction(true))
            addHomeOutSpawn()
        }
        // Node 20 is reached through node 3 and then moved past by the same offset used for
        // targetPosition.
        if (variant == 20) {
            addCommand(RouteToNodeAction(3))
            addCommand(MoveAction(variant).also { it.setOffset(targetOffset) })
        } else {
            addCommand(RouteToNodeAction(variant))
        }
        addCommand(ClearAction())
    }

    /**
     * Both props are removed by name here, whichever helper added them.
     */
    protected override fun onDispose() {
        oilJet?.dispose()
        human.removeCarriedItem("chest")
        human.removeCarriedItem("shovel")
        eventBus.unsubscribeAll(this)
    }

    override fun onThink() {
        // Only the plain loop counts as digging; dig_sweat or any other clip sends state 0 to the
        // start sequence.
        val playingDig = actor.trackNames[0] in listOf("diging/dig")
        // Once time runs out, the wrap-up is queued and the method returns before any further
        // digging is added.
        if (digFinished || elapsedSeconds > 180f) {
            addCommand(PlayAnimationAction("diging/dig_finish2"))
            addCommand(ShowSpadeAction(true))
            addCommand(MoveAction(variant))
            addCommand(RouteToNodeAction(2))
            addCommand(IdleAction())
            addCommand(homeInCommand)
            addCommand(FinishTask())
            return
        }
        when (startState) {
            0 -> if (playingDig) {
                // Each time the loop is active there is a one-in-five chance of finding treasure
                // and heading home.
                if (random.nextInt(5) == 0) {
                    addCommand(TreasureAction())
                    addCommand(MoveAction(variant))
                    addCommand(RouteToNodeAction(2))
                    addCommand(IdleAction())
                    addCommand(homeInCommand)
                    addCommand(FinishTask())
                } else {
                    // With a mood of 0.75, hardness is sqrt(0.25) = 0.5, so a sweat break has a
                    // 50% chance; a mood of 1 never sweats and 0 always does.
                    val hardness = sqrt((1f - grandpaController.getMood()).toDouble()).toFloat()
                    val needsSweat = random.nextFloat() < hardness
                    val dx = actor.worldX - digPosition.components[0]
                    when {
                        // After more than 125 units from the line start, a new line begins with a
                        // 10-unit run, and the event number records the side.
                        dx > 0f && abs(dx) > 125f -> {
                            if (needsSweat) {
                                addCommand(PlayAnimationAction("diging/dig_sweat"))
                            }
                            addCommand(ActionEvent(1))
                            addCommand(BeginLineAction())
                            addCommand(DigRepeatAction(10))
                        }
                        dx < 0f && abs(dx) > 125f -> {
                            if (needsSweat) {
                                addCommand(PlayAnimationAction("diging/dig_sweat"))
                            }
                            addCommand(ActionEvent(2))
                            addCommand(BeginLineAction())
                            addCommand(DigRepeatAction(10))
                        }
                        else -> {
                            // Either way the run totals 140 units; a sweat break splits it into 75
                            // and 65.
                            if (needsSweat) {
                                addCommand(DigRepeatAction(75))
                                addCommand(PlayAnimationAction("diging/dig_sweat"))
                                addCommand(DigRepeatAction(65))
                            } else {
                                addCommand(DigRepeatAction(140))
                            }
                        }
                    }
                }
            } else {
                // When the loop is not playing, the spade is put away and the dig start clip opens
                // a new line.
                addCommand(ShowSpadeAction(false))
                addCommand(PlayAnimationAction("diging/dig_start2"))
                addCommand(BeginLineAction())
                addCommand(DigRepeatAction(10))
            }
            1 -> {
                addCommand(ShowSpadeAction(false))
                addCommand(PlayAnimationAction("diging/dig_start2"))
                addCommand(BeginLineAction())
                addCommand(DigRepeatAction(10))
                // Only depths 0 to 2 are drawn here.
                val digDepth = RandomUtil.pickRequired(arrayOf(0, 1, 2))
                addCommand(DigDeepAction(digDepth))
                addCommand(MoveAction(variant))
                addCommand(RouteToNodeAction(2))
                addCommand(IdleAction())
                addCommand(homeInCommand)
                addCommand(FinishTask())
            }
            else -> Unit
        }
    }

    override fun onEvent(event: Any) {
        // Any event that is not an EventBus.Event throws ClassCastException from this cast.
        handleEvent(event as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
    }

    /**
     * Spine events of kind 5 named like "snd_dig" load "dig.ogg"; a null entry attaches nothing.
     */
    private fun attachListener(entry: SpineTrackEntry?) {
        entry?.setListener { _, kind, _, eventName ->
            if (kind == 5 && eventName.startsWith("snd_")) {
                val sound = eventName.substring(4)
                arenaActor.sound.loadSound(sound + ".ogg")
            }
        }
    }

    /**
     * Adds the same "shovel" item as setShovelVisible but with a first argument of 2, with its
     * offset rotated by 130 degrees.
     */
    private fun setSpadeVisible(visible: Boolean) {
        if (visible == spadeVisible) return
        spadeVisible = visible
        if (visible) {
            human.addCarryItem(
                2,
                1,
                "shovel",
                null,
                0f,
                1f,
                Vec2(-35f, -55f).rotateDegrees(130f),
                Vec2(0f),
                0f,
                130f
            )
        } else {
            human.removeCarriedItem("shovel")
        }
    }

    private fun setShovelVisible(visible: Boolean) {
        if (visible == shovelVisible) return
        shovelVisible = visible
        if (visible) {
            human.addCarryItem(
                1,
                1,
                "shovel",
                null,
                0f,
                1f,
                Vec2(-35f, -55f).rotateDegrees(130f),
                Vec2(0f),
                0f,
                130f
            )
        } else {
            human.removeCarriedItem("shovel")
        }
    }

    /**
     * Hangs the chest at offset (0, 10) and skips the call when the state is unchanged.
     */
    private fun setChestVisible(visible: Boolean) {
        if (visible == chestVisible) return
        chestVisible = visible
        if (visible) {
            human.addCarryItem(
                1,
                3,
                "chest",
                null,
                0f,
                1f,
                Vec2(0f, 10f)
            )
        } else {
            human.removeCarriedItem("chest")
        }
    }

    private fun startIntro(targetNode: Int) {
        // Stretches first only when the controller allows it and the grandpa's hands are empty.
        if (grandpaController.tryStretchGrandpa() && !human.hasCarriedItem()) {
            addCommand(StretchAction())
        }
        // Walks toward node 3 or 34, plays the forgot clip, goes home and waits 1000 ms before
        // onStart's own walk commands run.
        if (targetNode == 20) {
            addCommand(RouteToNodeAction(3))
        } else {
            addCommand(RouteToNodeAction(34))
        }
        addCommand(ClearAction())
        addCommand(PlayAnimationAction("mini_scene/forgot_something"))
        addCommand(RouteToNodeAction(2))
        addCommand(IdleAction())
        addCommand(homeInCommand)
        addCommand(DelayAction(1000L))
    }

    // Moves forward only during the push phase of the dig loop.
    private fun computeDigSpeed(name: String, progress: Float): Float {
        // The loop phase is trackTime / trackDuration % 1. For example, 2.7 / 1.0 gives 0.7, which
        // falls inside the window and returns 15% of the walk speed. Any clip other than the dig
        // loop returns NaN, and a missing track-0 entry throws.
        val currentTime = spineObject.state.getCurrent(0)
            ?.let { it.trackTime / it.trackDuration % 1f }
            ?: throw IllegalStateException("Required value was null.")
        return if (name == "diging/dig") {
            if (currentTime in 0.59574467f..0.85106385f) actor.walkSpeed * 0.15f else 0f
        } else {
            Float.NaN
        }
    }

    private fun findOilSpineObject(): SpineObject? {
        // Returns null until the oil actor exists and has loaded.
        return oilJet?.takeIf { it.isLoaded }?.spineObject
    }

    // Fades the oil jet out over nine seconds.
    protected override fun update(deltaTime: Long) {
        super.update(deltaTime)
        val oil = findOilSpineObject()
        if (fading && oil != null) {
            // At 16 ms per frame, alpha drops by about 0.0018, so it falls from 1 to 0 in 9000 ms.
            oil.alpha = oil.alpha - deltaTime.toFloat() / 1000f / 9f
        }
    }

    override fun getRotationAnim(walkAnim: String, walking: Boolean): String? {
        // The dig loops turn with diging/rotation, and other digging clips turn with rotation/0;
        // both return null when not walking.
        return when {
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" -> {
                if (walking) "diging/rotation" else null
            }
            digAnimations.contains(walkAnim) -> {
                if (walking) "rotation/0" else null
            }
            else -> super.getRotationAnim(walkAnim, walking)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Uses no blend after hole_shovel or into the listed start, finish and throw clips, so
        // they cut in at once.
        if (cur == "diging/hole_shovel") {
            return 0f
        }
        if (next in listOf("diging/dig_start2", "diging/dig_finish2", "diging/throw_out_shovel", "diging/throw_out_treasure")) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    companion object
}
