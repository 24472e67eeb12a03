/*
 * Positions, scales, rotates and tints the moon sprite from the sky model, fading it as the sky
 * brightens. Sky events and activation only schedule validation, and doValidate then runs
 * updateMoon, so updates are deferred. moonView is built lazily from the ClassicSky atlas, first
 * when activation adds it.
 */
package app.sky.celestial

import app.color.ColorUtil
import app.color.ColorVectors
import app.color.ColorWithAlpha
import app.geometry.Vec2
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.landscape.sky.ClassicSky
import sky2.SkyChildComponent
import yo.lib.mp.gl.landscape.sky.model.SkyModelDelta
import kotlin.math.PI
import kotlin.math.abs

class MoonBox(sky: ClassicSky) : SkyChildComponent(sky) {
  private var moonAlpha = 0f
  val moonView: MoonView by lazy { createMoonView(this) }
  private val tmpRect = ColorWithAlpha()

  init {
    name = "moonBox"
  }

  /**
   * Maps sky luminance at the current elevation to moon alpha: below 0.05 gives 1, 0.6 and up
   * gives 0, and values between fall linearly, e.g. 0.325 gives 0.5.
   */
  private fun computeAlpha(): Float {
    val elevation = skyModel.getElevation()
    val ratio = skyModel.elevationToY(elevation)
    val colorAtElevation = skyModel.getColorForRatio(ratio)
    val value = ColorUtil.luminance(colorAtElevation)
    return when {
      value < 0.05f -> 1f
      value >= 0.6f -> 0f
      else -> 1 - (value - 0.05f) / (0.6f  - 0.05f)
    }
  }

  private fun updateMoon() {
    // When the day is fully lit the moon is hidden and nothing else is updated.
    val fullyLit = !skyModel.isDayFullyLit()
    if (!fullyLit) {
      moonView.isVisible = fullyLit
      return
    }
    moonAlpha = computeAlpha()
    val inTheSky = moonAlpha > 0f
    moonView.isVisible = inTheSky
    if (!inTheSky) return
    val position = Vec2()
    skyModel.getMoonPosition(position)
    moonView.x = position.data[0]
    moonView.y = position.data[1]

    val scale = skyModel.getHorizonHeight().toFloat() / 64f
    // Scale is horizon height over 64, reassigned only when it moves by more than 0.005.
    if (abs(moonView.scaleX - scale) > 0.005) {
      moonView.scaleX = scale
      moonView.scaleY = scale
    }

    moonView.applyColor(skyModel.getSkyColorAtCurrentElevation())
    moonView.updatePhase(skyContext.astro.state.moonPhase.toFloat())
    val landscapeInfo = skyModel.landscapeModel.location.currentInfo ?:  throw IllegalStateException("Required value was null.")
    // The moon is shown upside down in the southern hemisphere
    val southern = landscapeInfo.dataSource.latitude < 0
    // E.g. an astro moon angle of 0 gives -90 degrees, passed on as -π/2 radians to rotate only
    // the shadow.
    val moonAngle = (-skyContext.astro.state.moonAngle - 90).toFloat()

    moonView.rotation = if (southern) PI.toFloat() else 0f
    moonView.rotateMoon((moonAngle * PI / 180f).toFloat())
    val mistCoverInfo = skyModel.getMistCover().getColorAt(moonView.y, tmpRect)
    val mistAlpha = mistCoverInfo.alpha
    val mistColor = if (mistAlpha > 0) ColorUtil.withAlpha(mistCoverInfo.color, mistAlpha) else  0
    val t = stage?.translation ?: throw IllegalStateException("Required value was null.")
    // Mixes white with the mist colour by moonAlpha and applies the result to the body only.
    ColorVectors.mix(t, 0xFFFFFF, mistColor, moonAlpha)
    moonView.body.setColorTransform(t)
  }

  override fun onSkyEvent(e: DeltaEvent) {
    val delta = e.data as SkyModelDelta
    // Only full updates or context changes trigger revalidation.
    if (!delta.all && delta.contextDelta == null) return
    scheduleValidation()
  }

  override fun onActiveChanged(value: Boolean) {
    if (!value) return
    addChild(moonView)
    scheduleValidation()
  }

  override fun doValidate() {
    updateMoon()
  }

  companion object {
    private fun createMoonView(box: MoonBox): MoonView {
      val sky = box.sky as ClassicSky
      val atlas = sky.atlas
      return MoonView(atlas)
    }
  }

}
