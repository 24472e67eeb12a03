/*
 * Shows a display object that rises from startY to endY, waits a random delay, and then drops back
 * to startY. onStart resets the timer, draws the delay from Limits.getRange(), places mc at
 * startY, and adds it to the parent container. Each onElapsed call adds the tick to elapsed and
 * works out which of the three phases it falls in, ending with finish() once they are all over.
 * onFinish removes mc from the parent unless the parent is disposed. mc must be set before the
 * script starts.
 */
package core.timing

import app.random.RandomUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import script2.Script

/**
 * Cat moves from startY to endY, stays there for a random delay, then moves back to startY.
 */
class CatFigure(private val parentContainer: DisplayObjectContainer) : Script() {
    private var elapsed = 0f

    lateinit var mc: DisplayObject

    var startY = 0f

    var endY = 0f

    var left = 0f
    var right = 100f

    private var delay = 0f

    private var fadeInTime = 100f
    private var fadeOutTime = 100f

    override fun onStart() {
        elapsed = 0f

        delay = RandomUtil.valueInRange(Limits.getRange())

        // Each bound moves inward by a quarter of mc's width; with a width of 40, bounds 0..100
        // become 10..90.
        val left = left + DisplayUtil.widthOf(mc) / 4f
        val right = right - DisplayUtil.widthOf(mc) / 4f

        mc.x = RandomUtil.lerp(left, right)
        mc.y = startY
        parentContainer.addChild(mc)
    }

    override fun onElapsed(ms: Long) {
        elapsed += ms.toFloat()

        // x is the time past the end of the rise, so it is negative while the rise is still
        // running.
        var x = elapsed - fadeInTime

        x = when {
            x < 0 -> {
                // The factor runs from 0 to 1 over fadeInTime; at elapsed 25 it is 1 - 75/100 =
                // 0.25, a quarter of the way to endY.
                mc.y = startY + (endY - startY) * (1 + x / fadeInTime)
                return
            }

            x - delay < 0 -> {
                mc.y = endY
                return
            }

            x - delay - fadeOutTime < 0 -> {
                // t runs from 0 to 1 during the drop; 40 ms into a 100 ms drop gives 1 + (-60/100)
                // = 0.4.
                val t = 1 + (x - delay - fadeOutTime) / fadeOutTime
                mc.y = endY + (startY - endY) * t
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
            parentContainer.removeChild(mc)
        }
    }

    companion object {
        private val names = arrayOf("cat-01")

        /**
         * Returns the companion's own array, so changes made through it affect every later read.
         */
        val nameList get() = names
    }
}
