/*
 * Drives a street vehicle: it takes or picks a car route, places itself at one end or at a random
 * x, then moves along screen x each tick until it passes an edge and reports exit. applyLocation
 * is the entry point: it sets currentStreet, depth, worldZ, direction and screenX, then registers
 * the car with the street life and with the route's actor list. doDispose leaves the route again.
 * Subclasses call advance and approachVelocity each tick to move the car, spin its wheels and ease
 * vx toward a target speed. updateDepthColorTransform tints each named part from worldZ and day or
 * night, and syncLightPositions keeps the ground light mask under the headlight.
 */
package app.street.actor

import app.color.ColorVectors
import app.geometry.Vec2
import app.random.RandomUtil
import app.sound.SoundInstance
import app.thunder.LandscapeContext
import app.util.AdsState
import app.util.DirectionUtil
import app.util.FloatRange
import app.car.CarStreet
import app.random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import galvira.CarRoute
import galvira.StreetLife
import galvira.StreetLocation
import kotlin.math.abs

abstract class CarActor(welriVex: StreetLife, dob: DisplayObject, actorScale: Float) :
    MovingActor(welriVex.landscapeView, dob, actorScale) {
    constructor(welriVex: StreetLife, symbolName: String, actorScale: Float) :
        this(welriVex, welriVex.actorsSpriteTree.createDisplayObject(symbolName) as DisplayObject, actorScale)

    companion object {
        // Shared by all car actors; init appends it to each new actor's name and then increments
        // it.
        private var nameCounter = 0
        // Unscaled depth bounds; init multiplies both by the landscape scaleFactor to build size,
        // e.g. scaleFactor 2 gives 0.16..0.30.
        private val scaleRange = FloatRange(0.08f, 0.15f)
    }

    @JvmField
    val welriVex: StreetLife
    private val actorScale: Float
    /**
     * init replaces NaN with the measured content width; setBaseSize later replaces it with value
     * × scaleFactor × actorScale.
     */
    private var baseSize = Float.NaN
    @JvmField
    var currentStreet: CarRoute? = null

    /**
     * Range that depth is drawn from when depth is still NaN.
     */
    val size: FloatRange
    protected var isNight = false
    private var headLight: DisplayObject? = null
    private var groundLightMask: DisplayObject? = null
    /**
     * Scaled offset from the headlight to the ground mask's anchor point; while null,
     * syncLightPositions does nothing.
     */
    private var headLightOffset: Vec2? = null
    @JvmField
    var names: Array<String>? = null
    @JvmField
    var defaultNames: Array<String>? = null
    /**
     * Paused and restarted through isPlay and disposed in doDispose.
     */
    private var animation: SoundInstance? = null
    @JvmField
    var colorLayerIndex1 = -1
    @JvmField
    var colorLayerIndex2 = -1

    /**
     * Base speed, scaled by the landscape scale factor
     */
    protected var speedFactor = Float.NaN
    /**
     * Scratch vector filled in updateDepthColorTransform, first for colorLayer and then again for
     * colorLayer2.
     */
    protected var colorLayer1Transform = ColorVectors.createVector()
    protected var baseColorTransform = ColorVectors.createVector()
    protected var lightColorTransform = ColorVectors.createVector()
    /**
     * Volume multiplier for the sound played on tap; 1 unless setAlphaScale changes it.
     */
    private var alphaScale = 1f

    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null
    private var colorLayer: DisplayObject? = null
    private var colorLayer2: DisplayObject? = null

    /**
     * Puts the ground mask at the headlight position plus the offset, converting from this actor's
     * space to global and then into the mask parent's space; returns silently if the headlight,
     * offset or mask is missing.
     */
    private fun syncLightPositions() {
        val headLightVal = headLight ?: return
        val headLightOffsetCopy = headLightOffset ?: return
        val groundLightMaskVal = groundLightMask ?: return

        val headLightPos = Vec2(headLightVal.x + headLightOffsetCopy.components[0], headLightVal.y + headLightOffsetCopy.components[1])
        // The same Vec2 serves as both input and output here, and again in globalToLocal below.
        val headLightGlobal = localToGlobal(headLightPos, headLightPos)

        // Throws if the mask has no parent; doDispose detaches the mask and clears the reference
        // together, so later calls return early above.
        val groundLightParent = checkNotNull(groundLightMaskVal.parent)
        val groundLightLocalPos = groundLightParent.globalToLocal(headLightGlobal, headLightGlobal)

        groundLightMaskVal.x = groundLightLocalPos.components[0]
        groundLightMaskVal.y = groundLightLocalPos.components[1]
    }

    private fun applyRandomName() {
        setSymbol(names?.let { RandomUtil.pickRequired(it) }, alphaScale)
    }

    /**
     * x and y are multiplied by scaleFactor × actorScale, e.g. x 10 with scaleFactor 2 and
     * actorScale 0.5 gives 10. If the sprite tree has no ground mask symbol, groundLightMask
     * becomes null and light syncing is skipped.
     */
    protected fun addHeadLight(x: Float, y: Float) {
        val myScale = landscapeView.scaleFactor * actorScale
        val headLightSymbol = welriVex.actorsSpriteTree.createDisplayObject("HeadLight") as DisplayObject
        headLightSymbol.x = x * myScale
        headLightSymbol.y = y * myScale
        headLightSymbol.name = "head_light"
        headLight = headLightSymbol
        addChild(headLightSymbol)

        val groundHeadlightMaskSymbol = welriVex.actorsSpriteTree.createDisplayObject("GroundHeadLightMask")
        if(groundHeadlightMaskSymbol != null) {
            groundHeadlightMaskSymbol.name = "ground_light_mask"
            groundHeadlightMaskSymbol.alpha = 0.5f
            addChild(groundHeadlightMaskSymbol)
        }
        groundLightMask = groundHeadlightMaskSymbol
    }

    /**
     * Hook applied to the start x that applyLocation chose; the default keeps it unchanged.
     */
    protected open fun adjustScreenX(screenX: Float): Float {
        return screenX
    }

    /**
     * Width after flips and scaling; abs keeps it positive when scaleX is negative for a mirrored
     * car.
     */
    val scaledWidth: Float
        get() = baseSize * abs(scaleX)

    protected fun setSymbolUnscaled(name: String?) {
        setSymbol(name, 1f)
    }

    /**
     * Plays the named sound, using the alphaScale parameter as the volume multiplier. A null name
     * is replaced by a random defaultNames entry, and with no defaults the call does nothing.
     */
    fun setSymbol(name: String?, alphaScale: Float) {
        var name = name
        if (name == null) {
            val defaultNames = defaultNames ?: return
            name = RandomUtil.pickRequired(defaultNames)
        }
        playSound(name, alphaScale)
    }

    /**
     * Inits depth with random value in size range
     */
    open fun initDepth() {
        // An existing depth is kept; only NaN is replaced.
        if (depth.isNaN()) depth = RandomUtil.valueInRange(size)
    }

    /**
     * Picks uniformly among carStreetIndices, e.g. size 3 and nextFloat 0.7 give 2.1, which
     * truncates to entry 2. A street with exactly two routes then gets either direction with equal
     * odds; any other street uses route 0.
     */
    fun pickRandomStreet(): CarRoute {
        val r = RandomSource.Default
        val streetIndices = welriVex.carStreetIndices
        val streetIndex = streetIndices[(r.nextFloat() * welriVex.carStreetIndices.size).toInt()]
        val r2 = welriVex.roads[streetIndex] as CarStreet
        val directionIndex = if (r2.routes.size == 2 && r.nextFloat() >= 0.5) 1 else 0
        return r2.routes[directionIndex]
    }

    /**
     * With firstOrLast, anchor 1 puts the car at a street end; otherwise x is uniform in [minX,
     * maxX). A null street means a random route.
     */
    fun randomiseLocation(firstOrLast: Boolean, street: CarRoute? = null) {
        val location = StreetLocation()
        val street = street ?: pickRandomStreet()
        location.placement = street
        if (firstOrLast) {
            location.anchor = 1
        } else {
            location.positionX = minX + (maxX - minX) * RandomSource.Default.nextFloat()
        }
        applyLocation(location)
    }

    /**
     * Bounds are multiplied by scaleFactor only, not by actorScale.
     */
    protected fun setSize(min: Float, max: Float) {
        val myScale: Float = landscapeView.scaleFactor
        size.setBounds(min * myScale, max * myScale)
    }

    /**
     * A NaN positionZ in the location means a random z within the route's range; the anchor
     * decides whether positionX is used.
     */
    fun applyLocation(location: StreetLocation) {
        val street: CarRoute = checkNotNull(location.placement)
        val screenX: Float = location.positionX
        val anchor: Int = location.anchor
        var z: Float = location.positionZ
        // Assigning the route the car is already on changes nothing, not even x.
        if (currentStreet === street) return
        if (currentStreet != null) {
            // The car leaves the street life here and is added again below once it is placed on
            // the new route.
            welriVex.removeActor(this)
        }
        this.currentStreet = street
        if (depth.isNaN()) {
            depth = RandomUtil.valueInRange(size)
        }
        // Drawn on every call, even when z is already given.
        val r = RandomSource.Default.nextFloat()
        // E.g. minZ 100, maxZ 300 and r 0.25 give z 150.
        if (z.isNaN()) z = street.minZ + (street.maxZ - street.minZ) * r
        worldZ = z
        var direction = street.direction
        // The route direction is mirrored only when no ad is playing or paused and crowdLevel is
        // 1.
        if (!AdsState.adPlaying && !AdsState.adsPaused && welriVex.crowdLevel == 1) {
            direction = DirectionUtil.mirrorDirection(direction)
        }
        this.direction = direction
        // Anchors 1 and 2 put the car at an end of the street
        val adjustedX = adjustScreenX(
            if (anchor == 1 || anchor == 2) {
                // Anchor 1 with direction 2 starts at minX; every other anchored case starts at
                // maxX, then adjustScreenX may shift the value.
                if (anchor == 1 && direction == 2) {
                    minX
                } else {
                    maxX
                }
            } else {
                screenX
            }
        )
        this.screenX = adjustedX
        // Moves the ground mask to the new x before the car is registered.
        syncLightPositions()
        welriVex.addActor(this)
        street.actors.add(this)
        // Re-tints the car for its new worldZ.
        updateDepthColorTransform()
    }

    fun setAlphaScale(value: Float) {
        alphaScale = value
    }

    /**
     * Uses the same scale as addHeadLight so the offset matches the headlight's units.
     */
    protected fun setHeadLightOffset(x: Float, y: Float) {
        val scale = landscapeView.scaleFactor * actorScale
        if (headLightOffset == null) headLightOffset = Vec2()
        headLightOffset!!.components[0] = x * scale
        headLightOffset!!.components[1] = y * scale
    }

    protected fun setBaseSize(value: Float) {
        baseSize = value * (landscapeView.scaleFactor * actorScale)
    }

    /**
     * The superclass constructor has run, so content and landscapeView are usable here.
     */
    init {
        this.welriVex = welriVex
        this.actorScale = actorScale
        this.name = content.name + "-" + nameCounter
        nameCounter++
        baseSize = DisplayUtil.widthOf(content)
        vx = 0f
        projector = welriVex.landscapeView.getTransition()
        isZOrderUpdateEnabled = true
        val myScale: Float = landscapeView.scaleFactor
        size = FloatRange(scaleRange.min * myScale, scaleRange.max * myScale)
        // E.g. scaleFactor 2 gives 0.0002.
        speedFactor = 0.0001f * myScale
        // Sets how far minX and maxX reach past the screen edges, e.g. 1000 at scaleFactor 2.
        halfWidth = 500 * myScale
        // Parts are looked up by name; any that are missing stay null and are skipped when
        // tinting.
        body = getContainer().getChildByNameOrNull("body")
        front = getContainer().getChildByNameOrNull("front")
        back = getContainer().getChildByNameOrNull("back")
        colorLayer = getContainer().getChildByNameOrNull("colorLayer")
        colorLayer2 = getContainer().getChildByNameOrNull("colorLayer2")
    }

    /**
     * Detaches the ground mask from its parent, removes the car from its route's actor list,
     * releases the sound, then lets the base class dispose.
     */
    override fun doDispose() {
        val groundLightMaskVal = groundLightMask
        if (groundLightMaskVal != null) {
            groundLightMaskVal.parent?.removeChild(groundLightMaskVal)
            groundLightMask = null
        }

        if (currentStreet != null) {
            val brb = currentStreet!!.actors
            brb.remove(this)
            currentStreet = null
        }
        if (animation != null) {
            animation!!.dispose()
            animation = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Wheels are looked up after the base stage setup; rotated parts are only bound if
        // wheelRadius is already set.
        bindWheels(getContainer())
    }

    /**
     * Moves by vx × dt in the directionSign direction and turns each wheel by distance ×
     * rotationFactor, e.g. vx 50, dt 0.1 and radius 10 give dx 5 and angle 0.5. Calls exited
     * whenever x is past maxX while moving right, or past minX while moving left.
     */
    protected fun advance(dt: Float) {
        val dx = vx * dt
        val newScreenX = screenX + dx * directionSign
        val dWheelAngle = dx * rotationFactor
        if (wheel1RotatedPart != null) wheel1RotatedPart!!.rotation += dWheelAngle
        if (wheel2RotatedPart != null) wheel2RotatedPart!!.rotation += dWheelAngle
        screenX = newScreenX
        syncLightPositions()
        if (directionSign > 0 && newScreenX > maxX
            || directionSign < 0 && newScreenX < minX
        ) exited()
    }

    /**
     * Steps vx toward toVelocity by accelValue × dt and snaps to the target when the step would
     * reach or pass it. E.g. vx 10, target 12, accel 30 and dt 0.1 give dv 3 and newVelocity 13;
     * newDv is -1, the product is negative, so vx becomes 12.
     */
    protected fun approachVelocity(dt: Float, toVelocity: Float, accelValue: Float) {
        if (toVelocity.isNaN()) return
        if (vx == toVelocity) return
        var dv = if (vx < toVelocity) accelValue else -accelValue
        dv *= dt
        val newVelocity = vx + dv
        var newDv = toVelocity - newVelocity
        if (newDv * dv > 0) {
            vx = newVelocity
        } else {
            vx = toVelocity
        }
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(isPlay) {
            // The animation is paused while not playing, and onStart is called on every change of
            // the flag.
            super.isPlay = isPlay
            if (animation != null) {
                animation!!.setPaused(!isPlay)
                animation!!.onStart()
            }
        }

    override fun onTap() {
        // A tap plays a random sound from names, or from defaultNames if names is null.
        applyRandomName()
    }

    /**
     * Tints parts separately, unlike the base version: md selects both a base and a "light"
     * transform. Headlight and ground mask show only when the light is dark, the headlight takes
     * the light tint at night, and rear_light always takes it.
     */
    override fun updateDepthColorTransform() {
        val myContext: LandscapeContext = landscapeView.context
        isNight = myContext.light.isDark
        // E.g. worldZ 600 with a transition scaleFactor of 3 gives md 200.
        val md: Float = worldZ / landscapeView.getTransition().scaleFactor
        myContext.computeColorTransform(baseColorTransform, md)
        myContext.computeColorTransform(lightColorTransform, md, "light")
        if (body != null) body!!.setColorTransform(baseColorTransform)
        if (front != null) front!!.setColorTransform(baseColorTransform)
        if (back != null) back!!.setColorTransform(baseColorTransform)
        if (wheel1 != null) wheel1!!.setColorTransform(baseColorTransform)
        if (wheel2 != null) wheel2!!.setColorTransform(baseColorTransform)
        if (colorLayer != null) {
            // Each color layer gets its own front color by index, multiplied by the base depth
            // tint.
            ColorVectors.setFrontColor(colorLayer1Transform, colorLayerIndex1)
            ColorVectors.multiply(colorLayer1Transform, baseColorTransform)
            colorLayer!!.setColorTransform(colorLayer1Transform)
        }
        if (colorLayer2 != null) {
            ColorVectors.setFrontColor(colorLayer1Transform, colorLayerIndex2)
            ColorVectors.multiply(colorLayer1Transform, baseColorTransform)
            colorLayer2!!.setColorTransform(colorLayer1Transform)
        }
        if (headLight != null) {
            headLight!!.isVisible = isNight
            headLight!!.setColorTransform(if (isNight) lightColorTransform else baseColorTransform)
        }
        var lightSymbol = getContainer().getChildByNameOrNull("rear_light")
        if (lightSymbol != null) {
            lightSymbol.setColorTransform(lightColorTransform)
        }
        lightSymbol = getContainer().getChildByNameOrNull("shadow")
        if (lightSymbol != null) {
            lightSymbol.setColorTransform(baseColorTransform)
        }
        if (groundLightMask != null) {
            groundLightMask!!.isVisible = isNight
            groundLightMask!!.setColorTransform(lightColorTransform)
        }
    }
}
