/*
 * Controller that owns a single SnowSheet, creates it on first activation, and keeps it in step
 * with the landscape's weather, wind and air colour. updateSheet shows the sheet only for snow,
 * snow with rain, or hail, and turns the precipitation intensity into a density through
 * FontWeightTable.sizes, falling back to "regular" and 0.5 when values are missing. Landscape
 * events rerun either the full update or just the wind part. onValidate keeps the sheet sized to
 * the view and centred in it.
 */
package ui.easing

import app.color.ColorVectors
import app.dpi.LandscapeStage
import report.ErrorReporter
import app.landscape4.ContextBoundController
import app.render3.TextureFactory
import app.weather3.FontWeightTable
import rs.core.event.DeltaEvent
import rs.core.severe
import app.thunder.LandscapeContext
import app.thunder.LandscapeContextDelta

class SnowView(context: LandscapeContext) : ContextBoundController(context) {
	private lateinit var sheet: SnowSheet
	private val airColor = ColorVectors.createVector()

	private fun findWindSpeed(): Float {
		var result = landscapeContext.windSpeed()

		if (result.isNaN()) {
			severe("SnowView.findSnowWindSpeed(), wind speed is unknown.")
			// A NaN wind speed is logged and replaced with 5.
			result = 5f
		}
		return result
	}

	private fun updateWind() {
		landscapeContext.computeColor(airColor, 0f, "air_snow")

		val color = sheet.rgba
		// Only the RGB values are copied, so the sheet's alpha keeps its current value.
		System.arraycopy(airColor, 0, color, 0, 3)
	}

	private fun updateSheet() {
		val snow = landscapeContext.weather.sky.precipitation

		val snowVisible = snow.isSnow() || snow.isSnowAndRain() || snow.isHail()
		sheet.isVisible = snowVisible

		if (!snowVisible) {
			return
		}

		var intensity = snow.intensity
		if (intensity == null) {
			severe("Snow intensity is missing")
			intensity = "regular"
		}
		// An "unknown" intensity is treated the same as "regular".
		if (intensity == "unknown") {
			intensity = "regular"
		}

		// set intensity
		var mul = FontWeightTable.sizes[intensity]
		if (mul == null) {
			ErrorReporter.reportException(IllegalStateException("Unexpected intensity, intensity=$intensity"))
			// Throws if the table has no "regular" entry.
			mul = checkNotNull(FontWeightTable.sizes["regular"])
			intensity = "regular"
		}
		if (mul.isNaN()) {
			severe("SnowBox.update(), invalid intensity. intensity = \"$intensity\"")
			mul = 0.5f
		}
		sheet.density = mul

		// The sheet's intensity property receives the precipitation mode; the intensity string
		// only chooses the density.
		sheet.intensity = snow.mode

		sheet.windSpeed = findWindSpeed()

		updateWind()
	}

	override fun onLandscapeEvent(e: DeltaEvent) {
		val delta = e.delta as LandscapeContextDelta
		// A weather or time change refreshes the whole sheet, while a wind-only change refreshes the
		// wind speed and reruns updateWind.
		if (delta.weatherChanged || delta.timeChanged) {
			updateSheet()
		}
		else if (delta.windChanged) {
			sheet.windSpeed = findWindSpeed()
			updateWind()
		}
	}

	override fun doDispose() {
		// Disposes only a sheet that was created and has not been disposed already.
		if (this::sheet.isInitialized) {
			if (!sheet.isDisposed) {
				sheet.dispose()
			}
		}
		super.doDispose()
	}

	override fun onPlayChanged(play: Boolean) {
		sheet.isPlay = play
	}

	override fun onActiveChanged(active: Boolean) {
		if (!active) {
			// Deactivation only disables the sheet; it stays attached and keeps its state.
			sheet.isEnabled = false
			return
		}

		if (!this::sheet.isInitialized) {
			// Throws if the factory returns null. The new sheet starts hidden, and updateSheet
			// below decides whether it becomes visible.
			sheet = checkNotNull(TextureFactory.createSpriteNode(LandscapeStage.getInstance().textureRepo.snowTextureTask.requireTexture()))
			sheet.isVisible = false
			sheet.isEnabled = isActive()
			sheet.isPlay = isPlay()
			addChild(sheet)
		}

		// The sheet is refreshed before it is enabled, so it comes back with the current weather.
		updateSheet()

		sheet.isEnabled = true
	}

	override fun onValidate() {
		// The sheet's diagonal is taken from the view size, and the sheet is placed at the view's
		// centre.
		sheet.setSize(width.toInt(), height.toInt())
		sheet.x = width / 2f
		sheet.y = height / 2f
	}
}
