/*
 * Reports whether a point lies above a polyline of consecutive points. Each segment whose x-range
 * contains the target's x is interpolated at that x, and any segment whose value the target's y
 * exceeds gives true.
 */
package app.landscape4

import app.geometry.Vec2

class HorizonLine(private val points: Array<Vec2>) {
    fun isAboveHorizon(target: Vec2): Boolean {
        var a: Vec2? = null
        for (b in points) {
            if (a != null) {
                val x = target.coords[0]
                if (x >= a.coords[0]) {
                    if (x <= b.coords[0]) {
                        // height of the segment a-b at the target's x
                        val ay = a.coords[1]
                        val dy = b.coords[1] - ay
                        val dx = target.coords[0] - a.coords[0]
                        val segmentWidth = b.coords[0] - a.coords[0]
                        // With a=(0,10), b=(4,30) and x=1: lineY = 10 + 1*20/4 = 15.
                        val lineY = ay + dx * dy / segmentWidth
                        if (target.coords[1] > lineY) return true
                    }
                }
            }
            a = b
        }
        return false
    }
}
