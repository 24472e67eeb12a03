/*
 * Runs grandpa sunbathing in warm, dry daylight. getStartTarget returns a lazily built
 * SunbathePoseAnim that picks a random node, direction and offset, and doStart picks a direction
 * and requests the start animation. nextAction queues one animation per call, chosen by whether
 * the first current animation is a stomach pose. Back poses idle or roll onto the stomach, and
 * stomach poses stay or roll back. After 120 s, or once finished is true, it ends, rolling back
 * first if on the stomach, and calls startActivity. All seven sunbathe animations play at 0.75
 * speed, and walking runs at twice the base speed.
 */
package grandpa

import app.arena.ArenaTarget
import app.arena.EventBus
import app.physics2.PlayAnimationCommand
import app.physics2.ActionRequest
import app.random.ActionSequence
import app.random.RandomUtil
import app.geometry.Vec2
import script2.Script
import kotlin.random.Random

class GrandpaSunbatheScene : GrandpaBase("grandpa_sunbathe"), EventBus.Listener<Any> {

    private var finished = false
    private val animSpeed: Float = 0.75F
    private val sunbatheAnims = arrayOf(
            "sunbathe/start",
            "sunbathe/end",
            "sunbathe/idle",
            "sunbathe/idle2",
            "sunbathe/idle_stomach",
            "sunbathe/rotation",
            "sunbathe/rotation2"
    )

    /**
     * The lazy delegate builds it on first use, so its random node and offset stay fixed for the
     * scene.
     */
    private val pose: ArenaTarget by lazy {
        this.SunbathePoseAnim()
    }


    companion object {
    }

    fun handleEvent(event: EventBus.Event) {
    }

    /**
     * Walk animations are refused during the stomach idle and both rotations.
     */
    override fun isWalkAnimAllowed(baseAnim: String): Boolean {
        return if (listOf(
                        "sunbathe/idle_stomach",
                        "sunbathe/rotation",
                        "sunbathe/rotation2"
                ).contains(baseAnim)
        ) {
            false
        } else {
            super.isWalkAnimAllowed(baseAnim)
        }
    }

    override fun getStartTarget(): ArenaTarget {
        return this.pose
    }

    override fun onPrepare() {
        // The house is reset to its default mode before the scene starts.
        house.setMode(house.getDefaultMode())
    }

    override fun nextAction() {
        // Only the first current animation is checked. "sunbathe/rotation" counts as stomach,
        // while "sunbathe/rotation2" does not, so the back-pose choices follow it.
        val isStomach = listOf("sunbathe/idle_stomach", "sunbathe/rotation").contains(arenaActor.getCurrentAnimNames()[0])
        if (this.finished || elapsedSeconds > 120F) {
            if (isStomach) {
                addCommand(PlayAnimationCommand("sunbathe/rotation2"))
            }

            addCommand(PlayAnimationCommand("sunbathe/end"))
            this.startActivity()
        } else if (isStomach) {
            // Weights 3 to 1 give idle_stomach 75% and rotation2 25%.
            if (ActionSequence(
                            Pair(3.0F, 0),
                            Pair(1.0F, 1)
                    ).pick() == 0
            ) {
                addCommand(PlayAnimationCommand("sunbathe/idle_stomach"))
            } else {
                addCommand(PlayAnimationCommand("sunbathe/rotation2"))
            }
        } else {
            // Weights 2, 2 and 1 give idle 40%, idle2 40% and rotation 20%.
            val anim = RandomUtil.selectRequiredPair(
                    2.0F to "sunbathe/idle",
                    2.0F to "sunbathe/idle2",
                    1.0F to "sunbathe/rotation"
            )
            addCommand(PlayAnimationCommand(anim))
        }

    }


    override fun getAnimationSpeed(i: Int, name: String): Float {
        // A linear scan over the seven names; for example, "sunbathe/idle" returns 0.75 and any
        // other name goes to super.
        for (anim in this.sunbatheAnims) {
            if (anim == name) {
                return this.animSpeed
            }
        }
        return super.getAnimationSpeed(i, name)
    }

    override fun getWalkSpeed(): Float {
        return this.getBaseWalkSpeed() * 2
    }

    override fun doFinish() {
        eventBus.unsubscribeAll(this)
    }


    override fun onEvent(o: Any) {
        this.handleEvent(o as EventBus.Event)
    }

    override fun doStart() {
        this.direction = if (Random.nextBoolean()) 1 else 2
        addCommand(ActionRequest("sunbathe/start"))
    }

    override fun getWalkAnimation(walkAnim: String, z: Boolean): String? {
        return if (walkAnim == "sunbathe/end") {
            // The end animation maps to "rotation/0" when z is true and to null otherwise.
            if (z) "rotation/0" else null
        } else {
            super.getWalkAnimation(walkAnim, z)
        }
    }

    override fun isAvailable(): Boolean {
        // All four must hold: not night, sun elevation at least 16, temperature above 15 and no
        // precipitation.
        return !this.environment.isNight() &&
                this.environment.sun.getElevation() >= 16.0F &&
                weather.getCurrent().temperature.value > 15.0 &&
                !this.environment.sky.hasPrecipitation()
    }

    private inner class SunbathePoseAnim : ArenaTarget() {

        init {
            direction = if (Random.nextBoolean()) 1 else 2
            // progress lies in [0.4, 0.6).
            val progress = Random.nextFloat() * 0.2F + 0.4F
            val targetPos: Vec2
            when (Random.nextInt(3)) {
                0 -> {
                    setNode(0)
                    // The offset is a fraction of the vector from the start node to node 52. For
                    // example, a vector of (200, 0) at progress 0.5 gives (100, 0).
                    targetPos = this@GrandpaSunbatheScene.navigation.getNode(52).pos
                        .minus(this@GrandpaSunbatheScene.navigation.getNode(getStartNode()).pos).times(progress)
                }

                1 -> {
                    setNode(52)
                    targetPos = this@GrandpaSunbatheScene.navigation.getNode(50).pos
                        .minus(this@GrandpaSunbatheScene.navigation.getNode(52).pos).times(progress)
                }

                else -> {
                    setNode(46)
                    // For node 46 the offset is purely along x, between 60 and 90.
                    targetPos = Vec2(progress * 150f, 0f)
                }
            }

            setOffset(targetPos)
        }

        /**
         * Ties this target to the enclosing sunbathe scene.
         */
        override fun getOwner(): Script {
            return this@GrandpaSunbatheScene
        }
    }
}
