/*
 * Draws a tinted glow sprite over the sun during twilight, sized and faded by sun altitude, fog
 * density, haze and how much of the sun the landscape leaves uncovered. Attaching to the stage
 * registers viewListener on the sky model's dispatcher and recomputes immediately; each sky model
 * event then reruns updateGlow through refresh, until removal from the stage unregisters it.
 * updateGlow throws without a stage, so it is only called between those two steps.
 */
package app.sky.celestial

import app.color.ColorVectors
import app.color.HslColor
import app.color.HslConverter
import app.geometry.Vec2
import app.landscape4.LandscapeView
import app.util.GuideGate
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import render.gradient.DawnCurve
import render.gradient.TwilightCurve

/**
 * Glow around the sun.
 */
class GlowView(landscapeView: LandscapeView) : DisplayObjectContainer() {

  private val viewListener: ChangeListener<Any?>
  /**
   * Mirrors the last visibility set through isVisible so that repeated equal assignments are
   * skipped.
   */
  private var visibleFlag: Boolean
  private val landscapeView: LandscapeView
  private val tmpVector = HslColor()
  private var glow: TextureSprite
  private val glowCurve = DawnCurve()
  private val glowAlphaCurve = TwilightCurve()

  init {
    this.landscapeView = landscapeView
    val atlas = landscapeView.landscapeRoot.textureRepo.skyAtlasTask.requireAtlas()
    glow = TextureSprite(atlas.getRegion("glow"))
    glow.pivotX = glow.width / 2
    glow.pivotY = glow.height / 2
    glow.isVisible = false
    addChild(glow)

    viewListener = object : ChangeListener<Any?> {
      fun onChange(event: DeltaEvent) {
        refresh()
      }

      override fun onEvent(value: Any?) {
        onChange(value as DeltaEvent)
      }
    }
    visibleFlag = true
  }

  private fun refresh() {
    updateGlow()
  }

  /**
   * Rescales coverage so that 0.7 and above counts as fully visible, keeps zero as zero, and
   * floors any other result at 0.4; e.g. 0.35 gives 0.5, while 0.14 gives 0.2 and is raised to
   * 0.4.
   */
  private fun clampAlpha(level: Float): Float {
    var level = level
    level = if (level > 0.7) 1f else level / 0.7f
    if (0f == level) {
      return level
    }
    if (level < 0.4) {
      level = 0.4f
    }
    return level
  }

  private fun updateGlow() {
    val stage = stage ?: throw IllegalStateException("Required value was null.")
    val landscape = landscapeView.landscape
    val skin = landscapeView.skyModel
    val landscapeView = landscapeView
    val visible = skin.isTwilight()
    if (visible && landscapeView.isFitWidth){
      val sunScreenPosition = Vec2()
      skin.getScaledSunPosition(sunScreenPosition)
      val landscapeHolder = landscapeView.landscapeHolder
      // Coverage is measured in global coordinates, with half the scaled sun height converted to a
      // global distance, then the point goes back to holder-local coordinates for placing the
      // sprite.
      landscapeHolder.localToGlobal(sunScreenPosition, sunScreenPosition)
      val sunSize = skin.getSunHeight() * skin.getDisplayScale()
      val checkPointDistance = distanceLocalToGlobal(sunSize / 2)
      val coverage = landscapeView.getCoverage(sunScreenPosition.data[0], sunScreenPosition.data[1], checkPointDistance) * skin.getLightScale()
      val visible = coverage > 0f
      landscapeHolder.globalToLocal(sunScreenPosition, sunScreenPosition)
      val x = sunScreenPosition.data[0]
      val y = sunScreenPosition.data[1]

      val wv = landscape.weatherEffects
      val yEffects = wv.fog
      val s = yEffects.density
      // A fog density of exactly 1 hides the glow.
      val glowVisible = visible && s != 1f
      glow.isVisible = glowVisible
      if (!glowVisible) return
      val sunAltitude = skin.getSunAltitude()
      val n = clampAlpha(coverage)
      val mistColor = landscape.haze.colorAt(4500.0f)
      // Top byte of the packed haze colour, its alpha; a value of 0 leaves the multiplier at 1.
      val mistColorAlpha = (mistColor shr 24) and 0xFF
      var alphaMultiplier = 1f
      if (mistColorAlpha > 0) {
        alphaMultiplier = GuideGate.map(mistColorAlpha.toFloat(), 180f, 255f, 1f, 0f)
      }
      val q = glowCurve.evaluate(sunAltitude) as Float
      // The fog factor reaches zero once density hits 0.5; e.g. density 0.25 halves alpha, and the
      // saturation below is halved as well.
      var alpha = q * 0.8f * n * alphaMultiplier * (1 - 1f.coerceAtMost(2 * s))
      alpha *= 0.1f + 0.9f * skin.getWhiteAlpha()
      val s1 = (glowAlphaCurve.evaluate(sunAltitude) as Float) * skin.getDisplayScale()
      glow.scaleX = 15f * s1
      glow.scaleY = 15f * s1
      glow.x = x
      glow.y = y
      var color1 = skin.getSunColor()
      HslConverter.rgbToHsl(color1, tmpVector)
      tmpVector.setSaturation(tmpVector.getSaturation() * (1 - 2 * s))
      color1 = HslConverter.hslToRgb(tmpVector)
      val t = stage.translation
      ColorVectors.mix(t, color1, mistColor, alpha)
      glow.setColorTransform(t)
    } else {
      glow.isVisible = false
    }
  }

  override fun doStageAdded() {
    landscapeView.skyModel.eventDispatcher.add(viewListener)
    updateGlow()
  }

  override fun doStageRemoved() {
    landscapeView.skyModel.eventDispatcher.remove(viewListener)
  }

  override var isVisible: Boolean
    get() = super.isVisible
    set(value) {
    if (visibleFlag == value) return
    visibleFlag = value
    super.isVisible = value
  }

}
