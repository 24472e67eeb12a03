/*
 * Positions, scales and tints the sun sprite and its crown from the sky model during twilight. Sky
 * events and activation schedule validation, and doValidate runs updateSun, which calls
 * updateHaloScale and then updateSunColor. sunView is built lazily and needs the sky to be a
 * ClassicSky, or the cast throws.
 */
package app.sky.celestial

import app.color.ColorUtil
import app.color.ColorVectors
import app.color.ColorWithAlpha
import app.geometry.Vec2
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.landscape.sky.ClassicSky
import sky2.SkyChildComponent
import sky2.SkyComponent
import render.gradient.DuskCurve
import yo.lib.mp.gl.landscape.sky.model.SkyModel
import yo.lib.mp.gl.landscape.sky.model.SkyModelDelta
import kotlin.math.abs

class SunBox(sky: SkyComponent) : SkyChildComponent(sky) {
  val sunView: SunView by lazy { createSunView(this, sky) }
  private val tmpRect = ColorWithAlpha()
  private val sunColors = DuskCurve()

  private fun updateSun() {
    val visible = skyModel.isTwilight()
    sunView.isVisible = visible
    if (!visible) return
    val position = skyModel.getSunPosition(Vec2())
    sunView.x = position.data[0]
    sunView.y = position.data[1]

    // Scale is sun height over 66, reassigned only when it changes by more than 0.01.
    val scale = skyModel.getSunHeight().toFloat() / 66f
    if (abs(sunView.scaleX - scale) > 0.01) {
      sunView.scaleX = scale
      sunView.scaleY = scale
    }

    updateHaloScale()
    updateSunColor()
  }

  private fun updateHaloScale() {
    val elevation = skyContext.momentModel.astro.state.sun.elevation
    val crownSize = sunColors.evaluate(elevation.toFloat()) as Float
    // Crown scale is the curve value times 1.2, e.g. 0.5 gives 0.6.
    sunView.crown.scaleX = crownSize * 0.6f * 2
    sunView.crown.scaleY = crownSize * 0.6f * 2
  }

  private fun updateSunColor() {
    val elevation = skyContext.momentModel.astro.state.sun.elevation
    val color = skyModel.getSunColor()

    val position = skyModel.getSunPosition(Vec2())
    val mistCoverInfo = skyModel.getMistCover().getColorAt(position.data[1], tmpRect)
    val mistAlpha = mistCoverInfo.alpha
    // Zero mist alpha means no mist colour; otherwise the alpha is adjusted by SkyModel before
    // combining.
    val mistColor = if (mistAlpha == 0f) 0 else {
      val alpha = SkyModel.adjustMistAlpha(mistAlpha)
      ColorUtil.withAlpha(mistCoverInfo.color, alpha)
    }
    val t = stage?.translation ?: throw IllegalStateException("Required value was null.")
    ColorVectors.mix(t, color, mistColor, 0.5f)
    sunView.sunBody.setColorTransform(t)
    sunView.crown.setColorTransform(t)
    // White alpha 0 leaves the body at 0.1 and the crown invisible; white alpha 1 gives 0.9 and 1.
    sunView.sunBody.alpha = 0.1f + 0.8f * skyModel.getWhiteAlpha()
    sunView.crown.alpha = skyModel.getWhiteAlpha()
  }

  override fun onSkyEvent(e: DeltaEvent) {
    val delta = e.data as SkyModelDelta
    // Size changes also revalidate.
    if (!delta.all && delta.contextDelta == null && !delta.size) return
    scheduleValidation()
  }

  override fun onActiveChanged(value: Boolean) {
    if (!value) return
    // The parent check keeps repeated activations from adding the view again.
    if (sunView.parent == null) {
      addChild(sunView)
    }
    scheduleValidation()
  }

  override fun doValidate() {
    updateSun()
  }

  companion object {
    private fun createSunView(box: SunBox, sky: SkyComponent): SunView {
      // The box is named as a side effect of the first access to sunView.
      box.name = "SunBox"
      val sky = sky as ClassicSky
      val atlas = sky.atlas
      return SunView(atlas)
    }
  }

}
