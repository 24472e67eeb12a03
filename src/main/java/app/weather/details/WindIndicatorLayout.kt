/*
 * Holds three text labels and a rotating arrow for a wind readout, and positions them in onRedraw
 * so the block is right-aligned within the control's width. The labels are created from the
 * inspector's font styles and added as children at construction. Callers set their text and
 * visibility, and onRedraw reads that visibility to size and place each part. The speed label, the
 * arrow and beaufortLabel form the first row. directionLabel sits below beaufortLabel, starting
 * just right of the speed label, and the height stays fixed at 24 scaled units.
 */
package app.weather.details

import app.indicators.RotatingImage
import app.ui.control.RsControl
import kotlin.math.floor
import kotlin.math.max
import text.LabelFactory
import text.TextField
import yo.lib.mp.gl.core.YoStage

class WindIndicatorLayout(inspector: AppModel) : RsControl() {
    val speedLabel: TextField
    val beaufortLabel: TextField
    val directionLabel: TextField
    val arrow: RotatingImage

    init {
        val labelFactory = LabelFactory

        speedLabel = labelFactory.create(inspector.largeFontStyle).also {
            addChild(it)
        }

        beaufortLabel = labelFactory.create(inspector.fontStyle).apply {
            align = 0
        }.also {
            addChild(it)
        }

        directionLabel = labelFactory.create(inspector.fontStyle).apply {
            align = 0
        }.also {
            addChild(it)
        }

        arrow = YoStage.getInstance().requireRoot.getBitmapOrThrow("arrow1").apply {
            setSizeMode(2)
        }.let {
            RotatingImage(it).also {
                // The arrow starts at 0.5235988 radians (30 degrees) until a caller sets the real
                // direction.
                it.setRotationAdjusted(0.5235988f)
                addChild(it)
            }
        }
    }

    override fun onRedraw() {
        val tf = this.speedLabel
        val tb = this.beaufortLabel
        val stage = requireStage()
        val scale = stage.buffers.scale

        val speedW = if (tf.isVisible) {
            tf.width
        } else {
            0f
        }

        // The arrow sits next to the beaufort label, so its width counts only when that label is shown
        val beaufortW = if (tb.isVisible) {
            // The beaufortLabel column is at least 24 scaled units wide, even for short text.
            var w = max(tb.width, 24 * scale)
            if (this.arrow.isVisible) {
                w += 3 * scale + this.arrow.width
            }
            w
        } else {
            0f
        }

        val directionW = if (this.directionLabel.isVisible) {
            this.directionLabel.width
        } else {
            0f
        }

        // This right-aligns the block. With a width of 200, scale 1, speedW 30, beaufortW 40 and
        // directionW 20, x starts at 200 - (30 + 3 + 40) = 127.
        var x = this.width - (speedW + 3 * scale + max(beaufortW, directionW)) // Starting x position

        // Position speed label
        if (tf.isVisible) {
            tf.x = floor(x)
            tf.y = floor(scale.toFloat())
            x += tf.width + 2 * scale // Move x right for padding
        }

        // Position arrow
        if (this.arrow.isVisible) {
            // The arrow takes one scaled unit of space on each side of its own width.
            x += scale // Move x right for padding
            this.arrow.x = floor(x)
            x += scale + this.arrow.width + scale // Move x right for padding
            this.arrow.y = floor(scale.toFloat())
        }

        // Position beaufort label
        var y = scale.toFloat()

        if (this.beaufortLabel.isVisible) {
            tb.x = floor(x)
            tb.y = floor(y)
            // y is assigned rather than incremented, so the second row starts at the label height
            // plus one scaled unit, measured from 0.
            y = tb.height + 1 * scale // Move y below the label
        }

        // directionLabel is placed 3 scaled units right of the speed label when that label is
        // visible; otherwise it starts at the current x.
        var x2 = if (tf.isVisible) tf.x + tf.width + 3 * scale else x

        // Position direction label
        if (this.directionLabel.isVisible) {
            this.directionLabel.x = floor(x2)
            this.directionLabel.y = floor(y)
            y += this.directionLabel.height
        }

        // The height does not follow the labels' heights.
        this.height = 24 * scale
    }
}
