/*
 * Fades a figure in while it grows and slides between two random x positions, holds it still for a
 * random 2 to 60 seconds, then plays the same motion in reverse and finishes. onStart picks the
 * sound set from group and sets the starting state: alpha 0, scale times minScale, mirrored
 * horizontally when flipped. onElapsed splits elapsed time into fade-in (3000 ms), hold, and
 * fade-out (1000 ms) phases, as measured from the fields. onFinish detaches mc only when the
 * container really is its parent.
 */
package core.timing

import app.random.RandomUtil
import app.util.FloatRange
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import script2.Script

class FrontFigure(private val parentContainer: DisplayObjectContainer) : Script() {
    lateinit var mc: DisplayObject

    var group = 0

    var baseY = 0f

    var yOffset = 0f

    var flipped = false

    /**
     * Null until onStart runs, and only this class can assign it.
     */
    var sounds: Array<String>? = null
        private set

    var left = 0f

    var right = 100f

    private var elapsed = 0f

    private var startX = 0f
    private var endX = 0f

    private var delay = 0f

    private var fadeInTime = 3000f
    private var fadeOutTime = 1000f

    var scale = 1f

    private var minScale = 0.75f
    private var maxScale = 1f

    override fun onStart() {
        // group 1 uses the male sounds, every other group the female ones
        sounds = if (group == 1) MALE_SOUNDS else FEMALE_SOUNDS

        elapsed = 0f

        // A value in milliseconds drawn from DELAY_RANGE.
        delay = RandomUtil.valueInRange(DELAY_RANGE)

        mc.scaleX = scale

        if (flipped) {
            mc.scaleX = -mc.scaleX
        }

        mc.scaleY = scale

        // Each side is inset by a quarter of mc's width, so the random positions keep most of the
        // figure inside left..right.
        val left = left + DisplayUtil.widthOf(mc) / 4f
        val right = right - DisplayUtil.widthOf(mc) / 4f

        // The local scale shadows the field and is the starting size: with a scale of 1 it is
        // 0.75. A negative scaleX mirrors the figure when flipped.
        val scale = scale * minScale
        mc.scaleX = if (flipped) -scale else scale
        mc.scaleY = scale

        // Start and end are drawn separately, so they can be close together or even swapped.
        startX = RandomUtil.lerp(left, right)
        endX = RandomUtil.lerp(left, right)

        mc.x = startX
        mc.y = baseY

        mc.alpha = 0f
        parentContainer.addChild(mc)
    }

    override fun onElapsed(ms: Long) {
        elapsed += ms.toFloat()

        // x is negative during the fade-in and counts milliseconds past its end after that.
        var x = elapsed - fadeInTime

        x = when {
            x < 0 -> {
                // p grows from 0 to 1; at elapsed 1500, p = 0.5, which gives a scale of 0.875 and
                // an x halfway from startX to endX.
                val p = 1 + x / fadeInTime
                val scale = this.scale * (minScale + (maxScale - minScale) * p)
                mc.scaleX = if (flipped) -scale else scale
                mc.scaleY = scale
                mc.x = startX + (endX - startX) * p
                mc.alpha = Math.min(1f, p)
                return
            }

            // During the hold nothing is written, so mc keeps the values from the last fade-in
            // tick.
            x - delay < 0 -> {
                return
            }

            x - delay - fadeOutTime < 0 -> {
                val p = x - delay - fadeOutTime
                // q grows from 0 to 1 during the fade-out; 250 ms in, q = 0.25, so alpha is 0.75,
                // the scale is 0.9375, and x has moved a quarter of the way back to startX.
                val q = 1 + p / fadeOutTime
                val scale = this.scale * (minScale + (maxScale - minScale) * (1 - q))
                mc.scaleX = if (flipped) -scale else scale
                mc.scaleY = scale
                mc.x = endX + (startX - endX) * q
                mc.alpha = Math.min(1f, 1 - q)
                return
            }

            else -> {
                finish()
                return
            }
        }

    }

    override fun onFinish() {
        if (!parentContainer.isDisposed) {
            // If something else has reparented mc, this logs the problem and leaves mc where it
            // is.
            if (mc.parent != parentContainer) {
                severe("bad parent, mc.parent=${mc.parent}")
                return
            }
            parentContainer.removeChild(mc)
        }
    }

    companion object {
        private val DELAY_RANGE = FloatRange(2000f, 60000f)

        private val MALE_SOUNDS = arrayOf("man_gasp-01", "man_gasp-02")

        private val FEMALE_SOUNDS = arrayOf("woman_hmm-01", "woman_hmm-02", "woman_hmm-03", "woman_hmm-04")
    }
}
