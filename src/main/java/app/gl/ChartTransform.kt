package app.gl

import app.geometry.Vec2
import app.geometry.Vec3
import app.util.FloatRange
import rs.core.event.EventDispatcher

open class ChartTransform {
	var focal = 0f
	var vanishing = 0f
	var originX = 0f
	var originY = 0f
	var fixedScale = 0f
	var changeEvent = EventDispatcher<Any?>()
	var scaleFactor = 1f
	var projectionEnabled = true
	var perspectiveEnabled = true
	/** The horizon's y and a mirrored view, as StationLandscape sets them; how they change the projection is shown nowhere, so nothing reads them (README). */
	var horizon = Float.NaN
	var isFlipped = false

	open fun reset() {
	}

	/**
	 * A zero or NaN fixedScale gives a ratio of 1; otherwise fixedScale is measured against focal.
	 */
	val ratio: Float
		get() = if (fixedScale.isNaN() || fixedScale == 0f) 1f else fixedScale / focal

	/**
	 * Inverse of mapX: mapX(x, d) = originX + x * focal / d, so (x - originX) * d / focal recovers
	 * x.
	 */
	fun toWorldX(x: Float, depth: Float): Float {
		return if (!projectionEnabled || focal.isNaN()) x
		else (x - originX) * depth / focal
	}

	/** Inverse of mapY: the y that mapY maps to screen y at this depth. */
	fun toWorldY(y: Float, depth: Float): Float {
		return if (!perspectiveEnabled || depth == 0f || focal.isNaN()) y
		else (y - originY - vanishing * (depth - focal) / depth) * depth / focal
	}

	fun toWorldPoint(p: Vec2): Vec2 {
		val d = computeDepth(p.components[1])
		return Vec2(toWorldX(p.components[0], d), d)
	}

	// the mushroom walk's viewport lines (GrandpaMushrooms)
	/** The depth at which the picture's scale is 1 (a world unit is a screen unit): the walk's near line. */
	val nearZ: Float
		get() = focal

	/** The screen x of world x [x] at [depth] ([mapX]). */
	fun projectX(x: Float, depth: Float): Float = mapX(x, depth)

	/** The world x at [depth] that shows at screen x [x] ([toWorldX]). */
	fun unprojectX(x: Float, depth: Float): Float = toWorldX(x, depth)

	fun toScreenX(x: Float, depth: Float): Float {
		return if (!perspectiveEnabled || focal.isNaN()) x else (vanishing * focal + (x - originY - vanishing) * depth) / focal
	}

	/**
	 * y equal to originY + vanishing divides by zero, which yields an infinite depth.
	 */
	fun computeDepth(y: Float): Float {
		return -vanishing * focal / (y - originY - vanishing)
	}

	fun computeScale(y: Float): Float {
		return if (y == 0f) 1f
		else (if (fixedScale == 0f) focal / y else fixedScale / y)
	}

	fun setViewport(width: Int, height: Int, unitZ: Float) {
		focal = width * unitZ / height
	}

	/**
	 * Solves vanishing and focal from the screen position and target depth; the denominators must
	 * stay nonzero.
	 */
	fun setPerspective(screenY: Float, viewportSize: Float, depth: Float, targetDepth: Float) {
		val screenX = screenY * viewportSize
		val depthX = viewportSize * targetDepth * (depth - screenY) / (targetDepth * depth - screenX)
		vanishing = screenX / (viewportSize - depthX)
		focal = depthX
	}

	fun toScreenPoint(worldPos: Vec2): Vec2 {
		val depth = worldPos.components[1]
		return Vec2(
			mapX(worldPos.components[0], depth),
			mapY(0f, depth)
		)
	}

	fun projectPoint(worldPos: Vec3): Vec2 {
		return Vec2(
			mapX(worldPos.getComponents()[0], worldPos.getComponents()[2]),
			mapY(worldPos.getComponents()[1], worldPos.getComponents()[2])
		)
	}

	fun toDelta(deltaXy: Vec2, depth: Float): Vec2 {
		return Vec2(
			mapX(deltaXy.components[0], depth) - mapX(0f, depth),
			mapY(deltaXy.components[1], depth) - mapY(0f, depth)
		)
	}

	fun mapX(x: Float, depth: Float): Float {
		return if (!projectionEnabled || focal.isNaN()) x else (originX + x * focal / depth)
	}

	fun mapRange(xRange: FloatRange, zeroPos: Float, scale: Float): FloatRange {
		return FloatRange(mapValue(xRange.min, zeroPos, scale), mapValue(xRange.max, zeroPos, scale))
	}

	fun mapValue(value: Float, zeroPos: Float, scale: Float): Float {
		return toWorldX(mapX(value, zeroPos), scale)
	}

	/**
	 * At depth == focal the result is originY + y; as depth grows, y moves toward the vanishing
	 * line.
	 */
	open fun mapY(y: Float, depth: Float): Float {
		return if (!perspectiveEnabled || depth == 0f || focal.isNaN()) {
			y
		} else {
			originY + y + (vanishing - y) * (depth - focal) / depth
		}
	}
}
