/*
 * Draws a diesel locomotive: it sets its width, places an engineer figure behind the body and a
 * headlight on top, and supplies the engine loop and horn sounds used by the base class. On each
 * depth update, while attached to a stage, it tints the body by distance, tints the glass by the
 * light transform and shows the lit headlight only when the light is dark.
 */
package app.train

import app.color.ColorVectors
import app.landscape4.LandscapeView
import man.script.Man
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import app.train.Train as ArenaLandscape

class DieselLocomotive(
    train: ArenaLandscape, landscapeView: LandscapeView, private val locoContainer: DisplayObjectContainer, engineer: Man, private val headlight: DisplayObject
) :
    LocomotiveBase(train, landscapeView, locoContainer) {
    private val body = locoContainer.getChildByNameOrNull("body") as DisplayObjectContainer
    private val glass = locoContainer.getChildByNameOrNull("glass") as DisplayObjectContainer
    private val color1 = body.getChildByNameOrNull("color1") as DisplayObjectContainer
    private val color2 = body.getChildByNameOrNull("color2") as DisplayObjectContainer
    private val top = body.getChildByNameOrNull("top") as DisplayObjectContainer
    private val bodyTransform = ColorVectors.createVector()
    private val lightTransform = ColorVectors.createVector()
    private val glassTint = ColorVectors.createVector()
    override val loopSoundPath = "train/diesel_engine_loop.ogg"
    override val loopVolume = 0.2f
    override val hornSoundPath = "train/diesel_horn"
    override val hornVolume = 2f

    init {
        val scaleFactor = landscapeView.getScaleFactor()
        // Width is 456.7 unscaled units multiplied by the landscape scale factor.
        width = 456.7f * scaleFactor
        top.setColorLight(0x888888)
        color1.setColorLight(0x95392C)
        color2.alpha = 0.5f
        engineer.autodispose = true
        // Inserting at index 0 draws the engineer beneath every other child of the locomotive.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = (45 * scaleFactor)
        engineer.y = ((-64) * scaleFactor)
        headlight.x = (17 * scaleFactor)
        headlight.y = ((-47) * scaleFactor)
        headlight.name = "head_light"
        // An empty hit rectangle keeps the headlight from taking pointer hits.
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        // Added last, the headlight draws above all other parts of the locomotive.
        locoContainer.addChild(headlight)
    }


    override fun updateDepthColorTransform() {
        val renderer = stage
        // Without a stage the update is skipped and the previous tints remain.
        if (renderer != null) {
            // Depth divided by the scale factor (pixels a metre) gives the distance in metres the
            // context uses for color transforms.
            val screenCoord = worldZ / landscapeView.getTransition().scaleFactor
            getContext().computeColorTransform(bodyTransform, screenCoord)
            body.setColorTransform(bodyTransform)
            val glassTransform = glass.requestColorTransform()
            getContext().computeColorTransform(lightTransform, screenCoord, "light")
            if (getContext().light.isDark) {
                // The dark-light glass tint uses a back color at strength 0.5, the daylight one a
                // front color at 0.8, and both are multiplied with the light transform.
                ColorVectors.setBackColor(glassTint, 0x8C7F41, 0.5f)
                ColorVectors.multiply(glassTint, lightTransform, glassTransform)
            } else {
                ColorVectors.setFrontColor(glassTint, 0x73898C, 0.8f)
                ColorVectors.multiply(glassTint, lightTransform, glassTransform)
            }
            glass.applyColorTransform()
            headlight.isVisible = getContext().light.isDark
            // The headlight's transform is only computed while it is visible, which happens only
            // in the dark.
            if (headlight.isVisible) {
                val transform = headlight.requestColorTransform()
                getContext().computeColorTransform(transform, screenCoord, "light")
                headlight.applyColorTransform()
            }
        }
    }
}
