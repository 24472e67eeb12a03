/*
 * A wandering scene for the grandpa actor that walks a random route, plays short idle animations,
 * and heads home after 90 seconds. onStart picks one of two node routes into points, which must
 * happen before onThink reads it, and places the actor or resets its position. Each onThink queues
 * either a route walk followed by a random run of idle animations, or the return-home sequence.
 * onUpdate recomputes animationSpeed from the controller's mood every frame, and getAnimationSpeed
 * applies that speed only to the prefixed idle animation names.
 */
package grandpa

import app.physics2.PlayAnimationCommand
import app.arena.EventBus
import app.arena.FinishTask
import app.random.RandomPicker as IndexRandom
import actor.actions.IdleAction
import actor.actions.RouteToNodeAction

class GrandpaWanderScene : GrandpaBase("grandpa_wander"), EventBus.Listener<EventBus.Event> {
    private lateinit var points: Array<Int>
    private val indexRandom = IndexRandom(2)
    private var animationSpeed = 1f

    /**
     * Names carry the "mini_scene/" prefix so that the `in idleAnimations` checks in
     * getAnimationSpeed and getRotationAnim match the full names passed to PlayAnimationCommand,
     * including the separately queued "mini_scene/sweat".
     */
    private val idleAnimations = arrayOf(
        "forgot_something",
        "it_seemed",
        "look_in_the_sky",
        "scratch_beard",
        "scratch_head",
        "pluck_a_flower",
        "thinkig_like_steve",
        "sweat"
    ).map {
        "mini_scene/$it"
    }.toTypedArray()

    override fun onEvent(event: EventBus.Event) {
    }

    override fun onThink() {
        // Once past 90 s, every think queues the route to node 2, homeInCommand and FinishTask
        // instead of another wander loop.
        if (elapsedSeconds > 90f) {
            addCommand(RouteToNodeAction(2))
            addCommand(IdleAction())
            addCommand(homeInCommand)
            addCommand(FinishTask())
        } else {
            addCommand(RouteToNodeAction(points))
            // nextFloat() > 0.7f gives roughly a 30% chance of a sweat clip, and only when the
            // controller is not none; the same check repeats after the idle run.
            if (!grandpaController.isNone && random.nextFloat() > 0.7f) {
                addCommand(PlayAnimationCommand("mini_scene/sweat"))
            }
            val count = random.nextInt(2, 5)
            for (i in 0 until count) {
                val animation = idleAnimations[indexRandom.next(7)]
                addCommand(PlayAnimationCommand(animation))
            }
            if (!grandpaController.isNone && random.nextFloat() > 0.7f) {
                addCommand(PlayAnimationCommand("mini_scene/sweat"))
            }
        }
    }

    override fun onEnter() {
        super.onEnter()
    }

    override fun getAnimationSpeed(i: Int, name: String): Float {
        return if (name in idleAnimations) {
            animationSpeed
        } else {
            super.getAnimationSpeed(i, name)
        }
    }

    override fun onDispose() {
        super.onDispose()
        eventBus.unsubscribeAll(this)
    }

    override fun onStart() {
        arenaActor.defaultScale = .65f

        // The two routes are equally likely; the chosen array also supplies the spawn node when
        // the actor starts inside.
        points = if (random.nextBoolean()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }

        val isInside = hasFlag(1)
        if (isInside) {
            placeAt(points.random())
        } else {
            actor.resetPosition()
            if (grandpaController.tryStretchGrandpa() && !human.hasCarriedItem()) {
                addCommand(StretchAction())
            }
        }

        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        // Speed falls linearly as mood rises: moodScale 0 gives 0.7, and moodScale 1 gives about
        // 0.5.
        animationSpeed = -0.19999999f * grandpaController.moodScale + .7f
        super.onUpdate(dt)
    }

    override fun getRotationAnim(walkAnim: String, isBackView: Boolean): String? {
        // Idle animations seen from behind use the fixed "rotation/0"; every other case defers to
        // the base class.
        return if (walkAnim in idleAnimations && isBackView) "rotation/" + 0 else super.getRotationAnim(walkAnim, isBackView)
    }

    companion object
}
