/*
 * Wraps a flat x,y coordinate array as a polygon. Containment is delegated to GeometryUtils, and
 * the bounding rectangle is computed lazily and cached after the first call.
 */
package geometry

import rs.lib.mp.pixi.Rectangle

class Polygon(private var points: DoubleArray) {

	private var bounds: Rectangle? = null

	/**
	 * Grows the box point by point: for example, (2,3) then (0,5) gives x=0, y=3, width=2,
	 * height=2. Returns null when there are no points, and on later calls returns the cached
	 * instance itself.
	 */
	fun getBounds(): Rectangle? {
		if (bounds == null) {
			val n = points.size.toFloat()/2f
			for (i in 0 until n.toInt()) {
				val px = points[i*2]
				val py = points[i*2+1]
				if (bounds == null) bounds = Rectangle(px.toFloat(), py.toFloat(), 0f, 0f)
				else {
					if (px < bounds!!.x) {
						bounds!!.width = (bounds!!.width+bounds!!.x-px).toFloat()
						bounds!!.x = px.toFloat()
					}
					if (py < bounds!!.y) {
						bounds!!.height = (bounds!!.height+bounds!!.y-py).toFloat()
						bounds!!.y = py.toFloat()
					}
					if (px > bounds!!.x+bounds!!.width) {
						bounds!!.width = (px-bounds!!.x).toFloat()
					}
					if (py > bounds!!.y+bounds!!.height) {
						bounds!!.height = (py-bounds!!.y).toFloat()
					}
				}
			}
		}
		return bounds
	}

	fun contains(x: Double, y: Double) = GeometryUtils.containsPoint(x, y, points)
}
