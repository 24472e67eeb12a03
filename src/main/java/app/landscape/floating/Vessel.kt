/*
 * Drives a tappable boat that crosses the ocean landscape: it is placed by positionFor, moved each
 * frame by a VesselMotion script from startEnterScript, and mirrored in the landscape reflection.
 * On stage add it registers its reflection and a context listener, and it removes both on stage
 * removal. A tap first plays the sound named by animationName, then on release calls launch, which
 * records enterTime. From then on the script runs the sink or flip animation chosen by mode, on
 * top of the wave bobbing. SpeedCalculator holds the per-type VesselInfo and estimates crossing
 * times.
 */
package app.landscape.floating

import android.view.MotionEvent
import app.geometry.BezierMath
import app.geometry.Vec2
import app.landscape4.LandscapeReflection
import app.landscape4.LandscapeView
import app.random.RandomUtil
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript as ActorScript
import rs.lib.mp.gl.actor.HorizontalBoundsScript
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import app.util.Clock
import app.util.FloatRange
import water.InteractiveRipple
import water.WaterLayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import app.thunder.LandscapeContextDelta
import ocean.animal.OceanLandscape
import ocean.animal.OceanLifePart
import ocean.animal.VesselSplashParticles
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

abstract class Vessel(
    val life: OceanLifePart,
    private val symbolName: String,
    info: SpeedCalculator.VesselInfo,
) : LandscapeActor(life.landscapeView, checkNotNull(life.spriteTree.createDisplayObject(symbolName))) {
    var info: SpeedCalculator.VesselInfo = info
        private set
    lateinit var reflection: LandscapeReflection.Reflection
    private val body: DisplayObject =
        (content as DisplayObjectContainer).getChildByNameOrNull("body") ?: content

    /**
     * Selects the animation that animateMode runs after launch; 2 to 5 have animations, and any
     * other value, including this default, finishes the script on the first frame after launch.
     */
    var mode: Int = 1
    var baseVelocity: Float = 0f
    protected var motion: VesselSplashParticles? = null

    var bobAmplitude: Float = 0f
    var bobFrequency: Float = 0.005f
    var tiltAmplitude: Float = 0f
    var shadowEnabled: Boolean = true
    var motionEnabled: Boolean = true

    // direction 2 moves towards larger x, 1 towards smaller x
    val landscapeSpeed: Float
        get() {
            // Position as a fraction of width2, measured from the entry side: screenX 300 with
            // width2 1200 gives 0.25 when direction is 2 and 0.75 otherwise.
            val relX = screenX / landscapeView.width2
            return if (direction == 2) relX else 1 - relX
        }

    val landscapeTravelTime: Float
        get() {
            // Seconds to cross the full landscape width at this vessel's depth, as vx is applied
            // per 1000 ms: a world span of 600 with speed 40 gives 600 / (40 * 1.5000001) = 10.
            val start = life.landscapeView.getTransition().toWorldX(0f, worldZ)
            return (life.landscapeView.getTransition().toWorldX(life.landscapeView.width2.toFloat(), worldZ) - start) /
                (abs(info.speed) * 1.5000001f)
        }

    val screenTravelTime: Float
        get() {
            val left = Vec2(0f, 0f)
            // Same as landscapeTravelTime, but spanning only the visible view edges converted into
            // the container's local space.
            val start = life.landscapeView.getTransition().toWorldX(life.getContainer().globalToLocal(left, left).x, worldZ)
            val right = Vec2(getLandscape().getViewWidth().toFloat(), 0f)
            return (life.landscapeView.getTransition().toWorldX(life.getContainer().globalToLocal(right, right).x, worldZ) - start) /
                (abs(info.speed) * 1.5000001f)
        }

    // Cached scale; the setter skips all work when the value does not change.
    private var currentScale = 1f

    private var lightChild: DisplayObject? = (content as DisplayObjectContainer).getChildByNameOrNull("light")
    private var runningScript: ActorScript? = null
    var launched: Boolean = false
        private set
    /**
     * Direction of jump regarding to vessel direction. Could be -1 or 1.
     */
    var jumpDirection = -1
        private set

    private var animationName: String? = null
    var enterTime = 0L
        private set

    /**
     * Requires life.landscape to be an OceanLandscape; any other type throws ClassCastException.
     */
    private val calculator: LandscapeReflection
        get() = (life.landscape as OceanLandscape).reflection

    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
        worldY = 0f
        // Depth is drawn from zRange, shaped by zPower, and also drives the color transform and
        // travel times.
        worldZ = RandomUtil.powerInRange(info.zRange, info.zPower)
        val size = Vec2()
        DisplayUtil.getWorldPosition(content, size)
        (this as PhysicsActor).scale = 20f / size.x * info.size * 1.5000001f
        // directionSign makes the sign of the velocity follow the direction; the direction setter
        // repeats this so turning around also turns vx.
        baseVelocity = info.speed * 1.5000001f * directionSign
        vx = baseVelocity
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            baseVelocity = info.speed * 1.5000001f * directionSign
            vx = baseVelocity
        }

    final override var scale: Float
        get() = currentScale
        set(value) {
            // Recomputing the hit area and clip is skipped when the scale is unchanged, so
            // repeated assignments are cheap.
            if (currentScale == value) return

            currentScale = value
            super.scale = value
            autoSizeAndHitArea()
            val size = max(width * 2, height * 2)
            // Square clip sitting above the origin: width 30 and height 20 give size 60, so x runs
            // from -30 to 30 and y from -60 to 0.
            clipRect = Rectangle(-size / 2, -size, size, size)
        }

    private val contextListener = ChangeListener<DeltaEvent> { onLandscapeContextChange(it) }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        checkNotNull(e)
        val delta = e.delta as LandscapeContextDelta
        // Colors are recomputed only for light or full changes, but every delta is still forwarded
        // to onContextChanged.
        if (delta.all || delta.light) {
            updateColorTransform()
        }

        onContextChanged(e)
    }

    open fun positionFor(mode: SpeedCalculator.SpawnMode) {
        when (mode) {
            SpeedCalculator.SpawnMode.SCREEN -> {
                // Random point across the visible view width, converted from global into the
                // container's local x.
                val globalX = getLandscape().getViewWidth() * RandomSource.Default.nextFloat()
                val point = Vec2(globalX, 0f)
                screenX = life.getContainer().globalToLocal(point, point).x
            }
            SpeedCalculator.SpawnMode.LANDSCAPE -> {
                screenX = RandomUtil.lerp(0f, landscapeView.width2.toFloat())
            }
            SpeedCalculator.SpawnMode.OFFSCREEN_INSTANT -> {
                // Starts at the view edge it enters from, then moves half its width further out so
                // it slides into view.
                if (direction == 2) {
                    val point = Vec2(0f, 0f)
                    screenX = life.getContainer().globalToLocal(point, point).x
                    worldX -= width / 2
                } else {
                    val point = Vec2(getLandscape().getViewWidth().toFloat(), 0f)
                    screenX = life.getContainer().globalToLocal(point, point).x
                    worldX += width / 2
                }
            }
            SpeedCalculator.SpawnMode.OFFSCREEN_LANDSCAPE -> {
                if (direction == 2) {
                    screenX = 0F
                    worldX -= width / 2
                } else {
                    screenX = landscapeView.width2.toFloat()
                    worldX += width / 2
                }
            }
            // The left-bound entry point is half of the local x of the view's left edge; the
            // right-bound one is midway between the view's right edge and width2. Both are further
            // out than the INSTANT spots, so the vessel appears later.
            SpeedCalculator.SpawnMode.OFFSCREEN_DELAYED -> {
                if (direction == 2) {
                    val point = Vec2(0f, 0f)
                    screenX = life.getContainer().globalToLocal(point, point).x * 0.5f
                    worldX -= width / 2
                } else {
                    val point = Vec2(getLandscape().getViewWidth().toFloat(), 0f)
                    val leftScreenX = life.getContainer().globalToLocal(point, point).x
                    screenX = RandomUtil.lerp(leftScreenX, landscapeView.width2.toFloat(), 0.5f)
                    worldX += width / 2
                }
            }
        }
    }

    open fun launch(jumpDirection: Int) {
        // Only the first launch counts; later taps and calls are ignored.
        if (launched) return

        launched = true
        this.jumpDirection = jumpDirection
        // animateMode measures its progress from this timestamp.
        enterTime = Clock.now()
        life.onVesselAdded(this)
    }

    protected fun setAnimationName(animationName: String?) {
        this.animationName = animationName
    }

    override fun updateColorTransform() {
        lightChild?.isVisible = getContext().light.isOn
        // The request and apply calls must bracket computeColorTransform, which tints the body by
        // depth worldZ.
        val colorTransform = body.requestColorTransform()
        getContext().computeColorTransform(colorTransform, worldZ)
        body.applyColorTransform()
    }

    /**
     * Actual motion implementation
     */
    open fun createMotion(): VesselMotion = VesselMotion(this)

    override fun doMotion(e: PointerEvent) {
        super.doMotion(e)
        // Every pointer event is consumed, even when motionEnabled is false, so taps never reach
        // objects underneath.
        e.consumed = true
        if (!motionEnabled) return

        when (e.action) {
            MotionEvent.ACTION_UP -> {
                val screenPoint = Vec2()
                localToGlobal(screenPoint, screenPoint)
                // The jump goes toward the tapped side: a tap left of the vessel's global origin
                // gives -1, otherwise 1.
                val dir = if (e.x < screenPoint.x) -1 else 1
                launch(dir)
            }
            MotionEvent.ACTION_DOWN -> {
                // Requires a sound pool in the context; checkNotNull throws if it is absent.
                val soundPool = checkNotNull(getContext().soundPool)
                val soundName = animationName ?: return
                // Stereo pan from -1 to 1: screenX 900 with width2 1200 gives 0.5.
                val pan = screenX / landscapeView.width2 * 2 - 1
                soundPool.playSound(soundName, 0.2f, pan)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateColorTransform()
        getContext().onChange.add(contextListener)
        // reflection is lateinit, so reading it before the vessel is on stage throws.
        reflection = LandscapeReflection.Reflection(this)
        reflection.alpha = 0.4f
        calculator.addReflection(reflection)
    }

    override fun doStageRemoved() {
        calculator.removeReflection(reflection)
        getContext().onChange.remove(contextListener)
        // Cancelling the script stops movement and lets its onFinish remove the shadow point.
        runningScript?.cancel()
        super.doStageRemoved()
    }

    /**
     * Called on context delta change
     */
    protected open fun onContextChanged(e: DeltaEvent?) {

    }

    fun startEnterScript() {
        val motion = createMotion()
        motion.startX = 0f
        motion.endX = landscapeView.width2.toFloat()
        // A script that ends because it was stopped skips exited(); only reaching a bound or
        // finishing a mode animation reports the exit.
        motion.setCompletionHandler {
            if (!motion.stopping) exited()
        }
        runScript(motion)
        runningScript = motion
    }

    companion object SpeedCalculator {
        fun computeNormalizedSpeed(view: LandscapeView, v: VesselInfo): Float {
            val exp = v.zPower + 1
            // Uses the power mean of the range ends with exponent zPower + 1 as a typical depth:
            // range 1 to 3 with zPower 1 gives sqrt((9 + 1) / 2) ≈ 2.24.
            val z = ((v.zRange.max.pow(exp) + v.zRange.min.pow(exp)) * 0.5f).pow(1f / exp)
            val start = view.getTransition().toWorldX(0f, z)
            // Same formula as landscapeTravelTime, but computed for the type rather than for an
            // instance.
            return (view.getTransition().toWorldX(view.width2.toFloat(), z) - start) / (abs(v.speed) * 1.5000001f)
        }

        enum class SpawnMode {
            SCREEN, LANDSCAPE, OFFSCREEN_INSTANT, OFFSCREEN_LANDSCAPE, OFFSCREEN_DELAYED
        }

        open class VesselInfo(
                val weight: Float,
                var speed: Float,
                var zRange: FloatRange,
                val zPower: Float,
                val size: Int,
                val count: Int,
                val waterline: Float,
        )
    }

    open class VesselMotion(private val vessel: Vessel) : HorizontalBoundsScript(vessel) {
        protected var baseY = 0f
            private set
        protected val shadowRenderer: InteractiveRipple = vessel.life.water.touchRipples
        protected var shadowHandle = -1
            private set
        private var startTime = 0L
        private var elapsed = 0f

        protected fun updatePosition(dt: Long, global: Long, height: Float) {
            val wind = vessel.getContext().weather.wind
            // Non-finite wind speed counts as calm water.
            val waterIntenisty = if (wind.speed.value.isFinite()) WaterLayer.waveIntensity(wind.speed.value) else 0f

            val time = global - startTime
            // dt is in milliseconds, so vx is world units per second.
            vessel.worldX += dt * vessel.vx / 1000

            // Leaving the bound in the direction of travel clamps the position and ends the
            // script, which skips the bobbing for that frame.
            if ((vessel.direction == 2 && vessel.worldX > getMaxX()) || (vessel.direction == 1 && vessel.worldX < getMinX())) {
                vessel.worldX = vessel.worldX.coerceIn(getMinX(), getMaxX())
                finish()
            } else {
                // Calm water still bobs at 0.1; at 20 half the intensity is used. Phase grows by
                // bobFrequency per ms, so 0.005 gives roughly a 1.26 s cycle.
                val depth = max(0.1F, waterIntenisty * 0.5f)
                val phase = vessel.bobFrequency * time
                val tilt = time * vessel.bobFrequency + Math.PI.toFloat() * 0.4f
                vessel.content.y = baseY - sin(phase + cos(phase) * 0.2f) * height * depth * vessel.bobAmplitude
                // Tilt lags the bob by 0.4π and peaks at 0.1π * depth * tiltAmplitude radians.
                vessel.content.rotation = -sin(tilt + cos(tilt) * 0.2f) * Math.PI.toFloat() * 0.1f * depth * vessel.tiltAmplitude
            }
        }

        open fun animateMode(global: Long, height: Float) {
            // Seconds since launch; progress reaches 1 after duration seconds, and speed falls
            // linearly to zero over that time.
            val time = (global - vessel.enterTime) * 0.001f
            val duration: Float
            when (vessel.mode) {
                2 -> {
                    duration = 4f
                    val progress = time / duration
                    // Added to the y and rotation that updatePosition set this frame, so the
                    // sinking rides on the bobbing.
                    vessel.content.y += (progress.pow(4) * 1.5f + 0.3f * progress) * vessel.height
                    vessel.content.rotation += progress.pow(3) * Math.PI.toFloat() * 1f
                    vessel.vx = vessel.baseVelocity * (1f - progress)
                    if (progress > 1) finish()
                }
                3 -> {
                    // size 21 gives 21/14 = 1.5, then 1.5 * 6 = 9 seconds; the clamp keeps the
                    // duration between 6 and 12 seconds.
                    duration = (vessel.info.size / 14f).coerceIn(1f, 2f) * 6f
                    val progress = time / duration
                    vessel.content.y += progress.pow(3) * 1f * vessel.height

                    vessel.content.rotation += progress.pow(2) * Math.PI.toFloat() * 1.5f * vessel.jumpDirection * vessel.directionSign
                    // abs() with directionSign keeps the sign following the current direction,
                    // unlike the other modes.
                    vessel.vx = abs(vessel.baseVelocity) * (1f - progress) * vessel.directionSign
                    if (progress > 1) finish()
                }
                4 -> {
                    duration = 12f
                    val progress = time / duration
                    val progress3 = progress.pow(3)
                    // Unlike the other modes, this uses the unscaled height passed in rather than
                    // vessel.height.
                    vessel.content.y += (progress3 * 1.8f + 0.3f * progress) * height
                    vessel.content.rotation += progress3 * Math.PI.toFloat() * 1f * vessel.jumpDirection * vessel.directionSign
                    vessel.vx = vessel.baseVelocity * (1f - progress)
                    if (progress > 1) finish()
                }
                5 -> {
                    // size 30 gives a 2 second animation; there is no clamp here.
                    duration = vessel.info.size / 15f
                    val progress = time / duration
                    vessel.content.y += progress.pow(4) * 1.5f * vessel.height
                    vessel.content.rotation += progress.pow(3) * Math.PI.toFloat() * 1f
                    vessel.vx = vessel.baseVelocity * (1f - progress)
                    if (progress > 1) finish()
                }
                else -> finish()
            }
        }

        override fun onStart() {
            super.onStart()
            // Rest line raised by the waterline fraction of the unscaled height: height 60, scale
            // 2 and waterline 0.2 give content.y - 6.
            baseY = (vessel.content.y - vessel.info.waterline * (vessel.height / vessel.scale))
            startTime = Clock.now()
            if (vessel.shadowEnabled) {
                // shadowHandle stays -1 when the shadow is disabled.
                shadowHandle = shadowRenderer.addPoint()
            }
        }

        override fun onElapsed(time: Long) {
            val global = Clock.now()
            val h = vessel.height / vessel.scale
            // Position and bobbing must run before animateMode, because animateMode adds onto the
            // values they set.
            updatePosition(time, global, h)
            if (vessel.launched) {
                animateMode(global, h)
            }

            if (vessel.shadowEnabled) {
                val origin = Vec2(vessel.screenX, vessel.screenY)
                // Normalizes to the water view, so both coordinates fall in 0..1 across its size.
                origin.x = origin.x / vessel.life.water.landscapeView.width2
                origin.y = origin.y / vessel.life.water.landscapeView.height2
                shadowRenderer.updatePoint(vessel.life.water, origin, shadowHandle)
            }

            // Elapsed seconds since the script started drive the splash particles.
            elapsed += time * 0.001f
            vessel.motion?.setCurrentTime(elapsed)
        }

        override fun onFinish() {
            super.onFinish()
            if (vessel.shadowEnabled) {
                shadowRenderer.removePoint(shadowHandle)
            }
        }
    }
}
