/*
 * Shows a lamp with a rotating light beam that fades in and out. Each tick advances the angle by
 * speed scaled by dt and AdsState.timeScale, and wraps it to 0 past 360. The angle is passed to
 * the LampRay, which positions the beam. Brightness follows the cosine of the angle on the front
 * half of the turn and is 0 on the back half. updateColor then tints the lamp by that brightness
 * and gives the ray the unscaled colorTransform.
 */
package app.config

import app.color.ColorVectors
import app.util.AdsState
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.PI
import kotlin.math.cos

class LampRays(private val lampImage: TextureSprite, private val rayImage: TextureSprite) : DisplayObjectContainer() {
    private var angle = 0f
    private var speed = 1.7f
    @JvmField
    var colorTransform = ColorVectors.createVector()
    private var brightness = 1f
    private val ray1: LampRay

    init {
        isInteractive = false
        ray1 = LampRay(rayImage)
        addChild(rayImage)
        ray1.setAngle(angle)
        addChild(rayImage)
        addChild(lampImage)
    }


    override fun doDispose() {
    }

    private fun updateColor() {
        // The scaled vector goes into the shared Stage translation object rather than into
        // colorTransform, so the ray keeps the unscaled tint.
        val tmp = Stage.Locator.current.translation
        ColorVectors.scale(colorTransform, brightness, false, tmp)
        lampImage.setColorTransform(tmp)
        rayImage.setColorTransform(colorTransform)
    }

    fun redraw() {
        updateColor()
    }

    fun setAngle (value: Float) {
        angle = value;
        ray1.setAngle(angle);
    }

    fun setSpeed(value:Float) {
        speed = value;
    }

    fun setRayDistance(value: Float) {
        ray1.setDistance(value)
    }

    fun setRayScale(value: Float) {
        ray1.setScale(value)
    }

    fun tick(dt: Long) {
        // With speed 1.7, dt 20 and timeScale 1, the angle advances by 1.7 degrees per tick.
        var rayAngle = angle + speed * dt / 20 / AdsState.timeScale;
        if (rayAngle > 360) rayAngle = 0f;
        setAngle(rayAngle);
        // Check, if we have reached dark angle

        brightness = 0f
        // Angle 0 gives full brightness, 60 gives 0.5, and any angle from 90 to 270 leaves
        // brightness at 0.
        if (angle < 90 || angle > 270) {
            brightness = cos(angle * PI / 180).toFloat()
        }
        updateColor();
    }

}
