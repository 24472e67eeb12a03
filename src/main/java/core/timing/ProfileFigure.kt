/*
 * Slides a display object horizontally at speed units per second. It starts just past one end of
 * the startX..endX span and finishes once it passes the other end. onStart widens both ends by
 * half of mc's width and picks the starting side from the sign of speed. onElapsed advances the
 * position, clamps it to the bound it reached, and calls finish().
 */
package core.timing

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import script2.Script

/**
 * Profile MC moves horizontally across the parent container, to the right for a positive speed, to the left otherwise.
 */
class ProfileFigure(private val parentContainer: DisplayObjectContainer) : Script() {
    private var x = 0f

    private var leftBound = 0f
    private var rightBound = 0f

    var speed = 1f

    lateinit var mc: DisplayObject

    var startX = 0f

    var endX = 100f

    override fun onStart() {
        leftBound = startX - DisplayUtil.widthOf(mc) / 2f
        rightBound = endX + DisplayUtil.widthOf(mc) / 2f
        x = if (speed > 0) leftBound else rightBound

        mc.x = x

        parentContainer.addChild(mc)
    }

    override fun onElapsed(ms: Long) {
        // ms is in milliseconds, so a 16 ms tick at a speed of 50 moves 0.8.
        val dx = ms * speed / 1000f
        x += dx

        var finished = false

        when {
            // The sign of the step picks which bound is checked; a zero speed starts at
            // rightBound, moves nothing, and never reaches leftBound.
            dx > 0 -> if (x > rightBound) {
                finished = true
                x = rightBound
            }

            else -> if (x < leftBound) {
                finished = true
                x = leftBound
            }
        }

        mc.x = x

        if (finished) {
            finish()
        }
    }

    override fun onFinish() {
        if (!parentContainer.isDisposed) {
            parentContainer.removeChild(mc)
        }
    }
}
