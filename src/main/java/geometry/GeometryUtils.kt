/*
 * Stateless 2D helpers: intersection parameters for two lines, an even-odd point-in-polygon test
 * and a side-of-line test.
 */
package geometry

import app.geometry.Line
import app.geometry.Vec2

object GeometryUtils {
	/**
	 * Returns (t, u) where a1+t*(a2-a1) meets b1+u*(b2-b1). t and u are not clamped to 0..1, so
	 * the point can lie outside either segment. Returns null when the cross product of the two
	 * directions is zero, which happens for parallel or zero-length directions. Example: a1=(0,0),
	 * a2=(2,0), b1=(1,-1), b2=(1,1) gives (0.5, 0.5).
	 */
	fun intersect(a1: Vec2, a2: Vec2, b1: Vec2, b2: Vec2): Pair<Float, Float>? {
		val ab = Vec2(b1.x - a1.x, b1.y - a1.y)
		val aa = Vec2(a2.x - a1.x, a2.y - a1.y)
		val ba = Vec2(b2.x - b1.x, b2.y - b1.y)
		// 2D cross products
		val d = ab.x*aa.y - ab.y*aa.x
		val dx = ab.x*ba.y - ab.y*ba.x
		val beginX = aa.x*ba.y - aa.y*ba.x
		if (beginX == 0f) return null
		val invBeginX = 1f/beginX
		return Pair(dx*invBeginX, d*invBeginX)
	}

	// Even-odd ray casting test; points holds x,y pairs
	fun containsPoint(x: Double, y: Double, points: DoubleArray): Boolean {
		val n = (points.size.toFloat()/2f).toInt()
		var res = false
		var i = 0
		var j = n-1
		while (i < n) {
			val i1 = i*2
			val i1i = i1+1
			val j1 = j*2
			// An edge counts only when one end is below y and the other is at or above it, so a
			// vertex shared by two edges is counted once.
			if (points[i1i] < y && points[j1+1] >= y || points[j1+1] < y && points[i1i] >= y) {
				if (!(points[i1] > x && points[j1] > x)) {
					if (points[i1] + (y - points[i1i]) / (points[j1+1] - points[i1i]) * (points[j1] - points[i1]) < x) {
						res = !res
					}
				}
			}
			j = i++
		}
		return res
	}

	fun isLeftOfLine(vector: Line, p: Vec2): Boolean {
		return (vector.b.x-vector.a.x)*(p.y-vector.a.y) > (vector.b.y-vector.a.y)*(p.x-vector.a.x)
	}
}
