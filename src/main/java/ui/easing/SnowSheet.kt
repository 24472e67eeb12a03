/*
 * Base display object for snow drawn from one texture, holding the intensity, density, wind, play
 * flag and RGBA tint. Changing intensity, density or size runs the subclass's redraw(); assigning
 * the value it already has does nothing.
 */
package ui.easing

import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Texture

abstract class SnowSheet(val texture: Texture) : GlDisplayObject() {
	protected var diagonal = 0
		private set

	var intensity: String? = "snow"
		set(value) {
			if (field == value) return
			field = value
			invalidate()
		}

	var windSpeed = 0f
	var density = 1f
		set(value) {
			if (field == value) return
			field = value
			invalidate()
		}

	var isPlay = false

	val rgba = floatArrayOf(1f, 1f, 1f, 1f)

	fun setSize(width:Int, height:Int) {
		// The diagonal of the area; for 300 by 400 it is 500.
		val d = Math.sqrt((width * width + height * height).toDouble()).toInt()
		if (diagonal == d) return
		diagonal = d
		invalidate()
	}

	protected fun invalidate() {
		redraw()
	}

	protected abstract fun redraw()

	companion object {
	}

}
