/*
 * Drives the tint of one bulb clip from the timing values of its LightBulbsLayer. The constructor
 * whitens an optional "glow" child, tints the clip with its colour at strength 0, and picks a
 * random phase. The layer calls update every frame. update adds host.speed to a progress counter
 * and recomputes the tint only when the counter reaches 1, using a per-bulb triangle wave clipped
 * by minAlpha and scaled to maxAlpha.
 */
package app.ui.lightbulbs

import app.color.ColorVectors
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.abs
import kotlin.random.Random

class BulbItem(private val host: LightBulbsLayer, private val displayObject: DisplayObject, color: Int) {
    /**
     * NaN makes the first update always recompute; after that it restarts from 0.
     */
    private var frameProgress = Float.NaN
    private var colorIndex = 0
    private var phaseOffset = 0f
    private var bulb: DisplayObject? = null
    private var glow: DisplayObject? = null

    init {
        colorIndex = color
        val disp = displayObject
        if (disp is DisplayObjectContainer) {
            disp.isInteractive = false
            bulb = disp.getChildByNameOrNull("bulb")
            val germ = disp.getChildByNameOrNull("glow")
            if (germ != null) {
                val glowColorTransform = germ.requestColorTransform()
                ColorVectors.setBackColor(glowColorTransform, 0xffffff, host.scale)
                germ.applyColorTransform()
            }
            glow = germ
        }

        if (disp is TextureSprite) {
            disp.setSizeMode(1)
        }

        val colorTransform = disp.requestColorTransform()
        ColorVectors.setBackColor(colorTransform, color, 0f)
        disp.applyColorTransform()

        phaseOffset = Random.nextFloat()
    }

    fun setScale(s: Float) {
        displayObject.scaleX = s
        displayObject.scaleY = s
    }

    fun update() {
        if (!frameProgress.isNaN()) {
            frameProgress += host.speed
            if (frameProgress < 1) return
        }
        frameProgress = 0f

        val m = displayObject.requestColorTransform()
        val f = host.minAlpha
        // Triangle wave over the period, shifted per bulb
        val timeOffset = abs((host.elapsedTime.toDouble() / host.period + phaseOffset) % 1.0 * 2 - 1).toFloat()
        // An elapsedTime of 0 (the layer sets this for styles 2 and 3) gives the full wave value
        // 1.
        val i = (if (host.elapsedTime != 0.toLong()) timeOffset else 1f)
        // Example: minAlpha 0.5 and i 0.75 give maxAlpha*0.25/0.5, half of maxAlpha; any i below
        // 0.5 gives 0.
        val n = if (i < f) 0f else host.maxAlpha * (i - f) / (1 - f)
        ColorVectors.setBackColor(m, colorIndex, n)
        displayObject.applyColorTransform()
    }
}
