/*
 * Base actor for landscape creatures: it ties a CreatureBody to the actor and keeps velocity, body
 * scale and depth tint in step with scale, direction and size. Setting scale or direction
 * recomputes vx and vz, and setting scale or size rescales the body. While the creature is on the
 * stage it listens to the landscape context and refreshes the depth color when the light changes.
 * setBody must run before any scale, size, depth-color or dispose call, because those calls read
 * the lateinit body.
 */
package app.creature

import app.geometry.Vec2
import app.thunder.ContextDelta
import app.util.AdsState
import app.weather3.MomentWeather
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import rs.core.event.SignalListener

abstract class Creature : LandscapeActor {
    protected lateinit var _body: CreatureBody
    /**
     * Reads use the parent's weather until a value is assigned. After that the assigned value
     * always wins.
     */
    override var weather: MomentWeather
        get() = loaderWeather ?: super.weather
        set(value) { loaderWeather = value }
    private var loaderWeather: MomentWeather? = null
    private var lockedAtEdge= false
    private var rotating = false
    /**
     * The value in the size range specific for this creature
     */
    var size = 1f; private set
    @JvmField
    var targetX = Float.NaN
    var targetXValue = Float.NaN; private set
    @JvmField
    var targetSpeed = Float.NaN
    private var baseScale = 1f
    @JvmField
    var scaleFactor = 1f
    @JvmField
    var zSpeedFactor = 1f
    @JvmField
    var speedFactor = 0f
    private var keepAlive = true
    @JvmField
    var walking = false
    private val bodyCallback = SignalListener {
        onStart()
    }


    private val changeListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onContextChange(value)
        }
    }

    protected open fun onContextChange(e: DeltaEvent) {
        if (isDisposed) return
        val d = e.delta as ContextDelta
        if (d.all || d.light) {
            updateDepthColorTransform()
        }
    }

    open fun createMovementParams(): Vec2 = Vec2(0f, 0f)
    protected open fun onRotatingChanged(v: Boolean) {}

    /**
     * Built once, on first read, from the overridable createMovementParams. The rotate script uses
     * its second component as the height of the swing pivot.
     */
    val movementBehavior: Vec2 by lazy { createMovementParams() }

    /**
     * checkNotNull throws IllegalStateException when the context has no landscape view. When the
     * view has a transition, that transition becomes the projector the drag and rotate scripts use
     * to convert between screen and world.
     */
    constructor(creatureContext: CreatureContext): super(checkNotNull(creatureContext.landscapeView), DisplayObjectContainer()) {
        this.isInteractive = true
        if (this.landscapeView.hasTransition) projector = landscapeView.getTransition()
        creatureContext.loader?.let { weather = it }
        isZOrderUpdateEnabled = true
        this.toDisposeOnExit = false
    }

    open protected fun onStart() {

    }


    /**
     * Subscribes to the body's events so that any body signal calls onStart. doDispose removes the
     * same listener.
     */
    fun setBody(value: CreatureBody) {
        _body = value
        _body.events.add(bodyCallback)
    }

    val bodyInstance: CreatureBody
        get() = _body

    fun isWalkingRight() = rotating

    fun isLocked() = lockedAtEdge

    fun setLockedAtEdge(l: Boolean) {
        lockedAtEdge = l
    }

    fun isKeepAlive() = keepAlive

    fun setKeepAlive(k: Boolean) {
        keepAlive = k
    }

    fun getBaseScale() = baseScale

    /**
     * The change goes through the scale setter, so it also updates vx, vz and the body scale. An
     * equal value skips all of that.
     */
    fun setBaseScale(j: Float) {
        if (baseScale == j) return
        baseScale = j
        scale = j
    }

    fun setRotating(m: Boolean) {
        if (rotating == m) return
        rotating = m
        onRotatingChanged(m)
    }

    fun setTargetX(e: Float) {
        targetXValue = e
    }

    override var scale: Float
        get() = super.scale
        set(f) {
            super.scale = f
            updateVelocityX()
            updateVelocityZ()
            updateBodyScale()
        }

    override var direction: Int
        get() = super.direction
        set(k) {
            super.direction = k
            updateVelocityX()
            updateVelocityZ()
        }

    /**
     * Width and height are stored as given, but hitRect is in unscaled local units and anchored
     * bottom-center. For example, 100 by 50 at scale 2 gives a rect at (-25, -25) sized 50 by 25.
     */
    fun setSize(f: Float, h: Float) {
        width = f
        height = h
        val width = f/ scale
        val height = h/ scale
        hitRect = Rectangle(-width/2, -height, width, height)

    }

    /**
     * The value in the size range specific for this creature
     */
    fun setSizeValue(d: Float) {
        if (size == d) return
        size = d
        updateBodyScale()
    }

    /**
     * Skipped when there is no transition. The tint factor is worldZ divided by the transition's
     * scaleFactor, so worldZ 300 with scaleFactor 600 passes 0.5 to fillColorTransform.
     */
    protected fun updateDepthColorTransform() {
        if (!landscapeView.hasTransition) return
        val cs = _body.display.requestColorTransform()
        val t = worldZ / landscapeView.getTransition().scaleFactor
        landscapeView.context.fillColorTransform(cs, t)
        _body.display.applyColorTransform()
    }

    private fun updateBodyScale() {
        // The body scale cancels the magnitude of the actor's own scale. Size 2, scaleFactor 1,
        // scale -0.5 and timeScale 1 give 2 / 0.5 = 4, and flipping the sign of scale does not
        // change the result.
        val finalScale = size*scaleFactor/abs(scale)/AdsState.timeScale
        _body.setScale(finalScale)
    }

    fun updateVelocityX() {
        vx = size * getZScale() * directionSign
    }

    fun updateVelocityZ() {
        vz = size * scaleFactor/zSpeedFactor * directionSign
    }

    override fun doAdded() {
        super.doAdded()
        // The listener is added here and removed in doRemoved, so context changes reach only
        // creatures that are on the stage.
        landscapeView.context.onChange.addListener(changeListener)
        if (this.width < 1) {
            severe("width < 1")
        }
        updateDepthColorTransform()
    }

    override fun doRemoved() {
        landscapeView.context.onChange.removeListener(changeListener)
        super.doRemoved()
    }

    /**
     * Disposes the body, detaches the creature from any parent and cancels a running script. The
     * script field is cleared even when the script was not running.
     */
    override fun doDispose() {
        _body.dispose()
        _body.events.remove(bodyCallback)
        parent?.let{
            it?.removeChild(this)
        }

        script?.let {
            if (it.running) it.cancel()
            script = null
        }
        super.doDispose()
    }

    companion object {
        @JvmField
        var instanceCount = 0
    }
}
