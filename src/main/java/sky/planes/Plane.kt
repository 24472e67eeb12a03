/*
 * Draws one plane (body, blinking red light and trail) that moves along a straight segment,
 * placing it from elapsed clock time rather than by adding up timer ticks. The constructor builds
 * the display tree, starts a fly timer that redraws on each tick and disposes the plane once
 * progress reaches 1, and registers the plane with its PlaneBox. setPath and setScale recompute
 * bounds, which extend the path backward by the body width and forward by the trail width.
 * updateColors tints every sprite from sun elevation and cloud colour, and it shows and blinks the
 * red light only at night.
 */
package sky.planes

import app.time.Timer
import app.color.ColorUtil
import app.color.ColorVectors
import app.color.ColorWithAlpha
import app.util.BuildConfig
import app.util.Clock
import geometry.Segment
import kotlin.math.PI
import render.gradient.LandscapeEffects
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureSprite

class Plane(
    /**
     * Parent plane box.
     */
    private val box: PlaneBox
) {
    lateinit var plane: DisplayObjectContainer
    lateinit var body: TextureSprite
    lateinit var trace: TextureSprite
    lateinit var redLightImage: TextureSprite

    /**
     * Applied to the whole plane container, and used in updateBounds to scale the body and trail
     * widths.
     */
    private var scale = 1f
    private var speed = 100f
    private var path = Segment(0f, 0f, 200f, 0f)
    /**
     * Path lengthened at both ends; progress and position are measured along this segment, not
     * along path.
     */
    private val bounds = Segment(0f, 0f, 0f, 0f)

    private val colorTransform = ColorWithAlpha()

    /**
     * Runs only when updateColors finds it is night; blinkListener re-arms it with alternating
     * delays.
     */
    private val blinkTimer = Timer(1L)

    /**
     * Container which holds path fly progress driven plane movement.
     */
    val container = createContainer()
    /**
     * Progress is computed from Clock.now() minus this value, so seekProgress moves it earlier to
     * jump the plane ahead.
     */
    private var startTime = Clock.now()

    /**
     * Ticks every 40 / timeScale ms and only triggers redraws; the position itself comes from the
     * clock.
     */
    private val flyTimer = Timer((40f / BuildConfig.timeScale).toLong())
    private val flyListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            updateTransform()
            // Progress of 1 or more means the plane has covered all of bounds; dispose detaches it
            // and unregisters it from the box.
            if (progress >= 1) {
                dispose()
            }
        }
    }

    private val blinkListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            redLightImage.isVisible = !redLightImage.isVisible

            // The light stays on for 400 and off for 1000, each scaled by timeScale; reset makes
            // the new delay count from now.
            val delayMs = if (redLightImage.isVisible) 400 else 1000
            blinkTimer.setDelay((delayMs * BuildConfig.timeScale).toLong())
            blinkTimer.reset()
            blinkTimer.start()
        }
    }

    /**
     * Property initializers run first, so createContainer has already filled the lateinit sprites
     * that updateBounds reads; bounds must exist before the first transform.
     */
    init {
        val flyTimer = flyTimer
        flyTimer.onTick.add(flyListener)
        flyTimer.start()

        blinkTimer.onTick.add(blinkListener)

        updateBounds()
        box.addPlane(this)
        updateTransform()
        updateColors()
    }

    /**
     * Called from the container initializer, so it also assigns the lateinit plane, body, trace
     * and redLightImage. The name uses the box's count before this plane is added, e.g. "plane2"
     * when two planes are alive.
     */
    private fun createContainer(): DisplayObjectContainer {
        val result = DisplayObjectContainer()
        result.name = "plane${box.getPlaneCount()}"
        val plane = DisplayObjectContainer()
        this.plane = plane
        plane.name = "plane"
        result.addChild(plane)
        val atlas = box.getClassicSky().getAtlas()
        val bodyTexture = atlas.getRegion("plane1") as SubTexture

        val body = TextureSprite(bodyTexture)
        val maxWidthPart = 15f
        // Scales the body to a drawn width of 15, e.g. a 30-wide texture gets 0.5; the red light's
        // offsets use the same factor.
        val scale = 1f * maxWidthPart / body.width
        this.body = body
        body.pivotX = 3.3f
        body.pivotY = 14.5f
        plane.addChild(body)
        body.scaleX = scale
        body.scaleY = scale

        val redLightImage = atlas.getRegion("plane_red_light") as SubTexture

        val redLight = TextureSprite(redLightImage)
        this.redLightImage = redLight

        redLight.x = 18.7f * scale
        redLight.y = 7.8f * scale
        redLight.pivotX = redLight.width / 2
        redLight.pivotY = redLight.height / 2
        plane.addChild(redLight)
        redLight.scaleX = 4f * scale
        redLight.scaleY = 4f * scale

        val planeTrace = atlas.getRegion("plane_trace_1") as SubTexture
        val trace = TextureSprite(planeTrace)
        this.trace = trace

        trace.x = 0f
        trace.y = trace.height / 2
        // A rotation of pi points the trail backward, behind the body.
        trace.rotation = -PI.toFloat()
        plane.addChild(trace)

        return result
    }

    private fun updateTransform() {
        val progress = progress
        // Maps the path angle into 0..360 degrees, e.g. -30 becomes 330.
        val angle = (this.path.getAngle() + 360) % 360

        val plane = this.plane
        plane.scaleX = scale
        plane.scaleY = scale
        // When heading leftward the container is flipped vertically, so the sprite is not upside
        // down after the rotation below.
        if (angle > 90 && angle < 270) {
            plane.scaleY = -plane.scaleY
        }

        // Linear interpolation along bounds; progress is not clamped, and the fly listener
        // disposes the plane once it reaches 1.
        plane.x = bounds.start.getValues().get(0) + progress * bounds.getDeltaX()
        plane.y = bounds.start.getValues().get(1) + progress * bounds.getDeltaY()

        plane.rotation = (angle * PI / 180.0).toFloat()
    }

    private fun updateBounds() {
        // Each end moves along the unit direction (dx / length, dy / length). Example: path
        // (0,0)-(200,0), body width 15, scale 1 gives a bounds start of (-15,0).
        val offset = body.width * scale
        val length = this.path.getLength()
        val dx = this.path.getDeltaX()
        val dy = this.path.getDeltaY()

        // A zero-length path leaves bounds as they were and avoids dividing by zero.
        if (length == 0f) return
        // We change start to adjust with plane width.
        this.bounds.setStart(
            this.path.start.getValues().get(0) - offset * dx / length,
            this.path.start.getValues().get(1) - offset * dy / length
        )

        val traceOffset = this.trace.width * scale
        this.bounds.setEnd(
            this.path.end.getValues().get(0) + traceOffset * dx / length,
            this.path.end.getValues().get(1) + traceOffset * dy / length
        )
    }

    /**
     * Unhooks and stops both timers before detaching; the call to removePlane is what lets
     * PlaneBox.removeAllPlanes finish its loop.
     */
    fun dispose() {
        val flyTimer = flyTimer
        flyTimer.onTick.remove(this.flyListener)
        flyTimer.stop()

        val blinkTimer = blinkTimer
        blinkTimer.onTick.remove(this.blinkListener)
        blinkTimer.stop()

        val parent = container.parent
        // Detaches only while the container is still a child of the box.
        if (parent === this.box) {
            this.box.removeChild(container)
        }

        this.box.removePlane(this)
    }

    /**
     * Fraction of bounds covered: speed times elapsed seconds, divided by bounds length. Example:
     * speed 20, 5 s at timeScale 1 and length 200 give 0.5.
     */
    val progress: Float
        get() {
            if (speed == 0f) return 0f

            val time = Clock.now() - startTime
            return (speed * (time.toFloat() / BuildConfig.timeScale / 1000)) / this.bounds.getLength()
        }

    fun updateColors() {
        val skyContext = this.box.getSkyContext()
        // Treats the sun as 5 degrees higher, so isNight becomes true only once the elevation
        // falls below -5.
        var altitude = skyContext.astro.state.sun.elevation + 5
        val baseColor = skyContext.colors.getBaseGradient().valueAt(altitude.toFloat()) as Int

        val skyY = this.box.y + this.box.height / 2
        val sky = this.box.getSkyModel().getAtmosphere()
        val cloudColor = sky.computeColor(skyY, this.colorTransform)
        val cloudFraction = cloudColor.alpha
        val isNight = altitude < 0.0

        // A cloud alpha of 0 means no cloud colour, which is passed as 0.
        val cloudColorValue = if (cloudFraction == 0f) {
            0
        } else {
            ColorUtil.withAlpha(cloudColor.color, LandscapeEffects.computeAlpha(cloudFraction))
        }

        val stage = checkNotNull(box.stage)
        // stage.translation is a shared scratch vector, so it is applied to each sprite right
        // after being mixed.
        val tt = stage.translation
        ColorVectors.mix(tt, baseColor, cloudColorValue, if (!isNight) 0.3f else 1f)
        body.setColorTransform(tt)
        ColorVectors.mix(tt, baseColor, cloudColorValue, 0.5f)
        trace.setColorTransform(tt)

        // By day the light is hidden and its blink timer is stopped.
        redLightImage.isVisible = isNight
        blinkTimer.setRunning(isNight)
        if (isNight) {
            ColorVectors.mix(tt, 0xffffff, cloudColorValue, 0.5f)
            redLightImage.setColorTransform(tt)
        }
    }

    /**
     * Inverse of progress: the full flight takes length / speed seconds. Example: length 200 and
     * speed 20 give 10 s, so a value of 0.3 moves startTime 3000 ms earlier.
     */
    fun seekProgress(value: Float) {
        val time = bounds.getLength() / speed
        val delta = (value * (time * 1000)).toLong()
        startTime = Clock.now() - delta
        updateTransform()
    }

    /**
     * Bounds depend on path, so they are rebuilt before the transform.
     */
    fun setPath(s: Segment) {
        this.path = s
        updateBounds()
        updateTransform()
    }

    fun setScale(value: Float) {
        this.scale = value
        updateBounds()
        updateTransform()
    }

    fun setRunning(value: Boolean) {
        val flyTimer = flyTimer
        if (flyTimer.isRunning() != value) {
            flyTimer.setRunning(value)
        }
    }

    /**
     * Nothing is recomputed here; the next progress read uses the new speed with the same
     * startTime, so the plane can jump.
     */
    fun setSpeed(value: Float) {
        this.speed = value
    }
}
