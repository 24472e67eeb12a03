/*
 * Holds a landscape's zoom scale and 2D pan, and copies them by value between instances.
 */
package yo.lib.mp.model.landscape

import app.geometry.Vec2

class LandscapeTransform() {
	@JvmField
	var scale: Float = 1f
	var pan: Vec2 = Vec2(0f, 0f)

	constructor(source: LandscapeTransform) : this() {
		assign(source)
	}

	/**
	 * Copies the pan components into this instance's own Vec2, so later changes to either
	 * transform leave the other unchanged.
	 */
	fun assign(t: LandscapeTransform) {
		pan.components[0] = t.pan.components[0]
		pan.components[1] = t.pan.components[1]
		scale = t.scale
	}

	fun copy(): LandscapeTransform {
		return LandscapeTransform(this)
	}

	override fun toString(): String {
		return "scale=" + scale + ", pan=" + pan.components[0] + ", " + pan.components[1]
	}

}
