/*
 * Builds one lantern from two swinging lamps and a body sprite, and recolors them whenever the
 * landscape context reports a change in color, light or wind. setupScene wraps the container's
 * leftLamp and rightLamp clips in LanternLamp helpers, passes the egg to the right lamp, then
 * applies rotation and tints. applyTints and applyLampRotation both use those helpers, so
 * setupScene must run before either. The rotation comes from the parent, which must be a Lanterns.
 */
package lantern

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite as Sprite
import yo.lib.mp.model.landscape.eggHunt.Egg

class Lantern(scale: Float, path: String) : BaseScreen(path) {

    private lateinit var leftLamp: LanternLamp
    private lateinit var rightLamp: LanternLamp
    private lateinit var body: Sprite

    /**
     * Only the right lamp receives this, and only inside setupScene, so a later assignment does
     * not reach the lamp.
     */
    @JvmField
    var egg: Egg? = null

    /**
     * These buffers are refilled by the context on every applyTints pass, and both lamps then read
     * them.
     */
    private val bodyTint = ColorVectors.createVector()
    private val lightTint = ColorVectors.createVector()

    var scale = 1f

    /** The lantern's depth: its own, else its parents'. */
    val distanceMeters: Float
        get() = computePseudoZ()

    init {
        this.scale = scale
    }

    private fun applyTints() {
        val container = getContainer()
        val bodyClip = container.getChildByNameOrNull("body") as DisplayObject
        // Both tints depend on the lantern's depth, and the second call passes "light" for the
        // lamp-light tint.
        context.applyTint(bodyTint, distanceMeters)
        context.applyTint(lightTint, distanceMeters, "light")
        bodyClip.setColorTransform(bodyTint)
        leftLamp.updateLamp(bodyTint, lightTint)
        rightLamp.updateLamp(bodyTint, lightTint)
    }

    override fun onDispose() {
        leftLamp.reset()
        rightLamp.reset()
    }

    override fun onDelta(delta: ContextDelta) {
        // A wind change also recolors, although the swing itself is updated separately through
        // updateWind.
        if (!delta.colorChanged && !delta.lightChanged && !delta.windChanged) return
        applyTints()
    }

    // Its clips are its container's, which it has once attached: set up at its first attach.
    override fun setupScene() {
        val container = getContainer()
        container.isInteractive = false
        // Lamps sit 30 units times scale to each side, so a scale of 0.5 gives offsets of -15 and
        // 15.
        val lampOffset = 30 * scale
        val leftLampClip = container.getChildByName("leftLamp") as DisplayObjectContainer
        val rightClip = container.getChildByName("rightLamp") as DisplayObjectContainer
        leftLamp = LanternLamp(this, leftLampClip, -lampOffset)
        rightLamp = LanternLamp(this, rightClip, lampOffset)
        body = container.getChildByName("body") as Sprite
        body.isInteractive = false
        rightLamp.setEgg(egg)
        applyLampRotation()
        applyTints()
    }

    private fun applyLampRotation() {
        val parentScreen = parent as Lanterns
        // The base rotation is the negated wind speed, so a smoothed speed of 4 sets both lamps to
        // -4.
        val rotation = -parentScreen.getWindSpeed()
        leftLamp.getLightEffect().baseRotation = rotation
        rightLamp.getLightEffect().baseRotation = rotation
    }

    fun updateWind() {
        applyLampRotation()
    }

}
