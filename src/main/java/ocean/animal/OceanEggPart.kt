/*
 * An egg actor drifts in the ocean life container and repeats a cycle: it rises to the surface,
 * floats there for a random time, then sinks and hides. While hidden it waits for a random time,
 * then reappears at a new random spot. onAttach builds the EggView, adds it and its reflection,
 * and subscribes tick to the frame timer; onDetached undoes all three. Each tick sets the egg's
 * vertical offset from a bob wave plus its depth, sets a sway rotation, and advances the phase
 * machine by the frame timer's delta.
 */
package ocean.animal

import app.geometry.Vec2
import app.landscape4.BaseScreen
import app.landscape4.LandscapeReflection
import app.random.RandomUtil
import rs.core.p
import rs.lib.mp.pixi.Rectangle
import kotlin.math.PI
import kotlin.math.sin

class OceanEggPart : BaseScreen() {
    val life: OceanLifePart
        get() = (landscape as OceanLandscape).life
    private val landscapeReflection: LandscapeReflection
        get() = (life.landscape as OceanLandscape).reflection

    lateinit var actor: EggView

    /**
     * Resting y of the egg's content, set in onAttach to half the egg height (17.9 for the height
     * of 35.8).
     */
    private var baseY = 0f
    /**
     * 0 means at the surface and 1 means fully sunk; tick multiplies it by the actor height, so
     * depth 1 lowers the egg by one full height.
     */
    private var depth = 0f
    /**
     * Milliseconds left in FLOAT or DIVE, reduced by the frame delta each tick; SINK and RISE
     * ignore it and end on depth instead.
     */
    private var phaseTimer = 0L
    private var phase: Phase = Phase.DIVE

    lateinit var reflection: LandscapeReflection.Reflection

    enum class Phase {
        SINK, RISE, FLOAT, DIVE
    }

    /**
     * Puts the egg at the bottom and waits 1000 to 4000 ms before it rises again.
     */
    private fun startDive() {
        depth = 1f
        phaseTimer = RandomUtil.randomLong(1000, 4000)
    }

    private fun startFloat() {
        depth = 0f
        phaseTimer = RandomUtil.lerp(500f, 1500f).toLong()
    }

    /**
     * Only DIVE and FLOAT get a fresh timer and depth here; SINK and RISE continue from the
     * current depth.
     */
    private fun setPhase(phase: Phase) {
        this.phase = phase
        if (phase == Phase.DIVE) {
            startDive()
        }
        if (phase == Phase.FLOAT) {
            startFloat()
        }
    }

    /**
     * The actor is removed only while it still has a parent, so detaching a second time does not
     * try to remove it again.
     */
    override fun onDetached() {
        p("OceanEggPart.doDetach()")
        if (actor.parent != null) {
            life.getContainer().removeChild(actor)
        }
        context.renderer.frameTimer.onTick.remove(::tick)
        landscapeReflection.removeReflection(reflection)
    }

    /**
     * Picks a random worldZ between 70 and 150. Picks a random x between the container-local x of
     * the screen's left edge plus the egg width and the right edge minus the width, so the whole
     * egg stays on screen.
     */
    private fun positionActor() {
        val o = actor
        o.worldZ = RandomUtil.lerp(70f, 150f)
        val left = life.getContainer().globalToLocal(Vec2(0f, 0f)).values[0] + o.width
        val right = life.getContainer().globalToLocal(Vec2(context.renderer.viewportWidth.toFloat(), 0f)).values[0] - o.width
        o.screenX = RandomUtil.lerp(left, right)
    }

    private fun tick(timeMs: Long) {
        // Throws IllegalStateException if a tick arrives while the actor is not in the scene.
        check(actor.parent != null)
        val dt = context.renderer.frameTimer.delta
        val millis = context.renderer.frameTimer.time

        val bobPeriod = 2000L
        // The phase covers only 0 to π over 2000 ms, so the sine stays between 0 and 1 and the bob
        // only pushes the egg down, by up to 5% of its height; at 500 ms, sin(π/4) ≈ 0.71 gives an
        // offset of about 0.035 × height.
        val bobPhase = (millis % bobPeriod) * PI.toFloat() / bobPeriod
        actor.content.y = baseY +
                (actor.height * 0.05f) * sin(bobPhase) +
                depth * actor.height

        val swayPeriod = 3000L
        // A full sine period every 3000 ms gives a rotation of ±π/32 radians.
        val swayPhase = (millis % swayPeriod) * (2f * PI.toFloat()) / swayPeriod

        actor.content.rotation =
            sin(swayPhase) * (PI.toFloat() / 32f)
        when (phase) {
            Phase.FLOAT -> {
                phaseTimer -= dt
                if (phaseTimer < 0L) {
                    phaseTimer = 0L
                    setPhase(Phase.SINK)
                }
            }

            Phase.RISE -> {
                // Depth falls by 1/3000 per millisecond, so a full rise from depth 1 to 0 takes
                // 3000 ms.
                depth -= dt / 3000f
                if (depth < 0f) {
                    depth = 0f
                    setPhase(Phase.FLOAT)
                }
            }

            Phase.SINK -> {
                // Sinking speeds up with depth: with a 16 ms frame the step is 0.0032 at depth 0
                // and 0.0352 near depth 1.
                depth += dt * (1 + 10 * depth) / 5000f
                if (depth > 1f) {
                    depth = 1f
                    // At full depth the egg is hidden for the whole DIVE wait.
                    actor.isVisible = false
                    setPhase(Phase.DIVE)
                }

            }

            Phase.DIVE -> {
                phaseTimer -= dt
                if (phaseTimer < 0L) {
                    phaseTimer = 0L
                    // The egg is shown and moved before RISE starts, so it comes up at a new
                    // place.
                    actor.isVisible = true
                    positionActor()
                    setPhase(Phase.RISE)
                }
            }
        }

    }

    override fun onAttach() {
        p("OceanEggPart.doAttach()")
        val egg = context.eggHuntModel.getEgg(15)
        val eggView = EggView(egg, landscapeView)
        eggView.name = "egg1"
        eggView.rotation = 0f
        val scale = 2f
        eggView.scale = scale
        // The clip is worked out from the width at scale 2 and from the height before that height
        // is replaced: the left edge is at -w/scale, which is the unscaled width.
        val w = eggView.width * scale
        val h = eggView.height
        eggView.clipRect = Rectangle(-w / scale, -h, w, h)
        eggView.height = 35.8f

        baseY = eggView.height * 0.5f
        eggView.content.y = baseY

        actor = eggView
        life.getContainer().addChild(actor)
        reflection = LandscapeReflection.Reflection(actor)
        reflection.alpha = 0.4f
        landscapeReflection.addReflection(reflection)

        context.renderer.frameTimer.onTick.add(::tick)
        // On the first attach the phase is still DIVE but no timer has been set, so the egg starts
        // sunk and waits 1000 to 4000 ms.
        if (phase == Phase.DIVE) {
            // initialize phase timer
            startDive()
        }
    }

}
