/*
 * Runs the grandpa mowing scene. onEnter shows the mower and sends the grandpa to a destination
 * computed from navigation nodes 0 and 2. planNextAction then queues mowing passes until 180
 * seconds have elapsed or isDone is set, and after that it walks him home and finishes.
 * BeginLineAction stores lastPos at the start of each line and MowAction stores startPos at the
 * start of each pass. planNextAction compares the human's x with lastPos to see whether a line is
 * done, and MowAction compares x with startPos to end its pass.
 */
package grandpa

import app.animation.AnimationData
import app.arena.EventBus
import app.arena.FinishTask
import app.geometry.Vec2
import app.cache.NameHasher
import app.physics2.Command
import app.physics2.DelayAction
import app.physics2.PlayAnimationCommand
import app.random.RandomUtil
import app.util.DirectionUtil
import actor.actions.IdleAction
import actor.actions.MoveAction
import actor.actions.RouteToNodeAction
import actor.actions.ClearAction
import village.AnimationActions
import rs.core.MpLogger
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowScene : GrandpaBase("grandpa_mow"), EventBus.Listener<EventBus.Event> {
    /**
     * Checked with the 180-second limit in both planNextAction and MowAction.update; once true,
     * the current pass ends and the next plan walks home.
     */
    private var isDone = false
    private var mowerVisible = false
    /**
     * Offset position when the current MowAction began; the pass ends once actor.worldX is at
     * least count units away from its x.
     */
    private var startPos = Vec2(0f, 0f)
    /**
     * Recorded by BeginLineAction at the start of a line; planNextAction treats a human x more
     * than 125 units from it as a finished line.
     */
    private var lastPos = Vec2(0f, 0f)

    /**
     * Optional intro: out of the house, a stretch only when the controller allows it and nothing
     * is carried, the forgot-something animation with event 1, then back home and a one-second
     * pause before the mower is shown.
     */
    private fun queueIntroActions() {
        addHomeOutSpawn()
        if (grandpaController.tryStretchGrandpa() && !human.hasCarriedItem()) {
            add(StretchAction())
        }
        add(ClearAction())
        add(PlayAnimationCommand("mini_scene/forgot_something"))
        add(ActionEvent(1))
        add(IdleAction())
        add(homeInCommand)
        add(DelayAction(1000L))
    }

    override fun planNextAction() {
        val animName = actor.trackNames[0]
        // Only the exact name mow/mow counts as mowing; any other current animation takes the else
        // branch that restarts with mow_start2.
        val isMowing = listOf("mow/mow").contains(animName)
        if (!isDone && !(elapsedSeconds > 180f)) {
            // Sweat chance falls as mood rises: a mood of 0.75 gives sqrt(0.25) = 0.5, and a mood
            // of 1 gives 0. Sweat is also suppressed while MpLogger.rd is set.
            val weight = sqrt(1.0f - grandpaController.getMood())
            val seasonEnabled = random.nextFloat() < weight
            val tooHot = seasonEnabled && !MpLogger.rd
            if (isMowing) {
                // Example: lastPos x 100 and human x 260 give dx 160, past 125 to the right, so
                // event 1 and a new line; x -40 gives -140 and event 2; anything within 125 keeps
                // mowing the same line.
                val dx = human.worldX - lastPos.components[0]
                if (dx > 0f && abs(dx) > 125f) {
                    if (tooHot) {
                        add(PlayAnimationCommand("mow/mow_sweat"))
                    }
                    add(ActionEvent(1))
                    add(BeginLineAction())
                    add(MowAction(150))
                } else if (dx < 0f && abs(dx) > 125f) {
                    if (tooHot) {
                        add(PlayAnimationCommand("mow/mow_sweat"))
                    }
                    add(ActionEvent(2))
                    add(BeginLineAction())
                    add(MowAction(150))
                } else {
                    // Two 75-unit halves put the sweat animation mid-pass while still covering 150
                    // units.
                    if (tooHot) {
                        add(MowAction(75))
                        add(PlayAnimationCommand("mow/mow_sweat"))
                        add(MowAction(75))
                    } else {
                        add(MowAction(150))
                    }
                }
            } else {
                // Not mowing yet: remove the carried mower item, play mow_start2 and open the
                // first line.
                add(ShowMowerAction(false))
                add(PlayAnimationCommand("mow/mow_start2"))
                add(BeginLineAction())
                if (tooHot) {
                    add(MowAction(75))
                    add(PlayAnimationCommand("mow/mow_sweat"))
                    add(MowAction(75))
                } else {
                    add(MowAction(150))
                }
            }
        } else {
            // Time is up or isDone is set: play the finish animation, put the mower back in hand,
            // route to node 2 and go home before FinishTask ends the scene.
            add(PlayAnimationCommand("mow/mow_finish2"))
            add(ShowMowerAction(true))
            add(RouteToNodeAction(2))
            add(IdleAction())
            add(homeInCommand)
            add(FinishTask())
        }
    }

    override fun onStart() {
        super.onStart()
        villageArena.actorFactory.createActor("grandpa", "mower", "animation", 1f)
    }

    override fun onEvent(event: EventBus.Event) {
    }

    override fun onLeave() {
        super.onLeave()
        // Unsubscribing and removing the mower item keeps neither the listener nor the carried
        // mower after the scene.
        eventBus.unsubscribeAll(this)
        setMowerVisible(false)
    }

    override fun onEnter() {
        direction2 = 1
        // The angle function is called with the current animation name; getMowSoundVolume yields a
        // nonzero value only inside part of each mow/mow loop.
        actor.setAngleFunction { str, f ->
            getMowSoundVolume(str, f)
        }
        // Coefficient in [0.4, 0.6); for example, node 0 at (500, 0), node 2 at (100, 0) and 0.5
        // give a target of (200, 0).
        val addControlCoeff = random.nextFloat() * 0.2f + 0.4f
        val navPoints = navigation.getNode(0).pos.copy()
        val targetPos = navPoints.minus(navigation.getNode(2).pos.copy()).scale(addControlCoeff)
        // With flag 1 the grandpa is placed at node 2 at once. Otherwise a one-in-five intro
        // (never while MpLogger.rd is set) comes before the mower is shown and he moves to the
        // target.
        if (hasFlag(1)) {
            placeAt(2, targetPos)
            direction2 = 1
        } else {
            if (random.nextInt(5) == 0 && !MpLogger.rd) {
                queueIntroActions()
            }
            val mower = ShowMowerAction(true)
            add(mower)
            addHomeOutSpawn()
            val move = MoveAction(2)
            move.setDestination(Vec2(targetPos))
            add(move)
        }
    }

    /**
     * With z set, the listed animations turn through a fixed rotation animation; with z unset they
     * get null, and other names fall back to the base.
     */
    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        return when (walkAnim) {
            "mini_scene/forgot_something", "mow/mow_finish2" -> if (z) "rotation/0" else null
            "walk/0", "mow/mow", "mow/mow_sweat" -> if (z) "mow/rotation" else null
            else -> super.getRotationAnim(walkAnim, z)
        }
    }

    /**
     * Leaving mow_finish2 blends over 0.1 and entering mow_start2 cuts at once, so the start
     * animation begins unblended.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (listOf("mow/mow_finish2").contains(cur)) {
            return 0.1f
        } else if (listOf("mow/mow_start2").contains(next)) {
            return 0f
        } else {
            return super.getTransitionTime(cur, next)
        }
    }

    override fun isAvailable(): Boolean {
        // Offered only when the environment is unlocked and the season is summer or autumn.
        return !this.environment.isLocked && (this.getSeason() == "summer" || this.getSeason() == "autumn")
    }

    companion object {
        /**
         * Sound name pool; MowAction picks one at random at the start of each pass and on each
         * track-3 event.
         */
        private val soundNames = NameHasher.names("mow_", 5, 1)
    }

    inner class BeginLineAction : Command() {
        private val name = "beginLine"

        override fun start() {
            lastPos = getOffsetPosition()
            finish()
        }

        override fun getName(): String {
            return name
        }
    }

    inner class MowAction(private val count: Int) : Command() {
        private val name = "mows($count)"

        override fun start() {
            startPos = getOffsetPosition()
            // Loops mow/mow on track 0; the returned track must not be null, because its listener
            // raises the track-3 sound events.
            val track = actions.setAnimation(0, AnimationData("mow/mow", true, false, false, 0f, 0f, 0f, false))
            val soundFile = RandomUtil.pickRequired(soundNames) + ".ogg"
            arenaActor.sound.loadSound(soundFile, volume = 1f)
            checkNotNull(track)
            track.setListener { state, trackIndex, entry, eventName ->
                onMowEvent(1f, state, trackIndex, entry, eventName)
            }
        }

        private fun onMowEvent(volume: Float, state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
            if (trackIndex == 3) {
                val soundFile = RandomUtil.pickRequired(soundNames) + ".ogg"
                arenaActor.sound.loadSound(soundFile, volume = volume)
            }
        }

        override fun update(dt: Float) {
            // Pushes along the facing sign by the current angle; when the angle is 0 or less, the
            // speed falls back to 6 instead of speedScale.
            val b = DirectionUtil.getSignOf(direction)
            val target = actor.getCurrentAngle()
            val speedTarget = if (target > 0f) scriptCommands.speedScale else 6f
            scriptCommands.applyGroundForce(Vec2(target * b, 0f), speedTarget, dt)
            // Example: startPos x 400 and actor x 551 give 151, which is at least count 150, so
            // the pass finishes; at 500 it keeps pushing. A time-out or isDone finishes it
            // whatever the distance.
            val deltaTime = abs(actor.worldX - startPos.components[0])
            if (!isDone && !(elapsedSeconds > 180f)) {
                if (deltaTime < count) {
                    return
                }
            }
            finish()
        }

        override fun getName(): String = name
    }

    inner class ShowMowerAction(private val visible: Boolean) : Command() {
        private val name = "showMower"

        override fun start() {
            setMowerVisible(visible)
            finish()
        }

        override fun getName(): String = name
    }

    private fun setMowerVisible(v: Boolean) {
        mowerVisible = v
        if (v) {
            // The offset is rotated by -162 degrees to match the 162-degree rotation passed for
            // the item.
            val offset = Vec2(-30f, 90f).rotateDegrees(-162f)
            human.addCarryItem(1, 1, "mower", null, 0f, -1f, offset, Vec2(0f), 0f, 162f)
        } else {
            human.removeCarriedItem("mower")
        }
    }

    private fun getMowSoundVolume(n: String, dt: Float): Float {
        // Needs a current track on index 0 and throws without one.
        val track = spineObject.state.getCurrent(0) ?: throw IllegalStateException("Required value was null.")
        val position = track.trackTime
        val duration = track.trackDuration
        // Fraction of the current loop: trackTime 2.5 with duration 1 gives 0.5, which lies before
        // the window and yields 0; inside the window the value scales with walkSpeed, and names
        // other than mow/mow give NaN.
        val progress = (position / duration) % 1f
        return if (n == "mow/mow") {
            if (0.59574467f <= progress && progress <= 0.85106385f) {
                actor.walkSpeed * 0.2f
            } else {
                0f
            }
        } else {
            Float.NaN
        }
    }
}
