/*
 * Builds the foreground layer: two foreground parts, left and right, then eight stone parts. Each
 * stone takes its own scale from a table and a fixed y.
 */
package app.landscape3

import app.landscape4.BaseScreen
import seasons.ForegroundPart
import seasons.SnowLandscapePart

class ForegroundStones : BaseScreen() {
    init {
        val leftForegroundPart = ForegroundPart("leftForeground_mc", scale = 10f, distanceMeters = 400f)
        leftForegroundPart.setY(200f)
        addChild(leftForegroundPart)
        leftForegroundPart.foreground = true
        val rightForegroundPart = ForegroundPart("rightForeground_mc", scale = 10f, distanceMeters = 400f)
        rightForegroundPart.setY(260f)
        rightForegroundPart.foreground = true
        addChild(rightForegroundPart)
        addStone(1, 200f)
        addStone(2, 260f)
        addStone(3, 200f)
        addStone(4, 200f)
        addStone(5, 260f)
        addStone(6, 260f)
        addStone(7, 260f)
        addStone(8, 260f)
    }

    private fun addStone(n: Int, distanceMeters: Float){
        // Stone numbers start at 1, so stone 2 reads index 1 and gets scale 30. Only the first
        // eight entries are ever reached.
        val scale = stoneScales[n - 1]
        val landscapePart = SnowLandscapePart("stone${n}_mc", scale)
        // The distance argument is stored as the part's y.
        landscapePart.y = distanceMeters
        addChild(landscapePart)
    }

    companion object {
        private val stoneScales = floatArrayOf(10f, 30f, 20f, 20f, 30f, 30f, 30f, 10f, 30f)
    }
}
