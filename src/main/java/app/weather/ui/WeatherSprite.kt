/*
 * Shows one weather icon, picked from an icon sheet by frame index, with an optional overlay
 * layer, and sizes the control to the icon. updateWeather picks the frame through the landscape
 * helper and sets intensity from precipitation density. Intensity goes through
 * WeatherIcons.toOpacity to set the alpha of both layers. Layers are created lazily on first use
 * and are reused after that.
 */
package app.weather.ui

import app.dpi.LandscapeStage
import app.ui.control.RsControl
import app.weather3.MomentWeather
import app.weather3.WeatherIcons
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.TextureSprite
import report.ErrorReporter

class WeatherSprite(private val subTextures: Array<TextureRegion>) : RsControl() {
  /**
   * A zero value is still stored but is also reported as an error.
   */
  var updateTime: Long = 0
    set(value) {
      field = value
      if (value == 0L) {
        ErrorReporter.reportError(IllegalStateException("value is 0"))
      }
    }

  @JvmField
  var frameIndex: Int = -1

  private var dayLayer: TextureSprite? = null
  private var nightLayer: TextureSprite? = null

  /**
   * NaN when it is not precipitating; setIntensity skips equal values, but NaN never equals
   * itself, so setting NaN always reapplies alpha.
   */
  private var intensity: Float = Float.NaN

  /** The temperature shown with the icon; NaN (warning icons) shows none. */
  var temperature: Float = Float.NaN

  fun getIconSet(): Array<TextureRegion> = subTextures

  fun getIntensity(): Float {
    return intensity
  }

  fun setIntensity(value: Float) {
    if (intensity == value) return
    intensity = value
    updateLayerAlpha()
  }

  private fun showFrame(frame: Int) {
    if (frameIndex == frame) return
    // The unsupported frame and -1 hide the control and leave frameIndex unchanged.
    val visible = frame != WeatherIcons.getUnsupported() && frame != -1
    isVisible = visible
    if (!visible) return
    if (frameIndex == frame) return

    frameIndex = frame
    val res = subTextures[frame]
    val dayLayer = this.dayLayer?.also { it.setTextureRegion(res) } ?: TextureSprite(res).apply {
      setSizeMode(2)
      this@WeatherSprite.addChild(this)
      this@WeatherSprite.dayLayer = this
    }
    updateLayerAlpha()

    // Warning frames other than thunderstorm also get the precipitation cloud icon in a second
    // layer; for all other frames that layer is hidden.
    if (WeatherIcons.isWarning(frame) && frame != WeatherIcons.getThunderstorm()) {
      val nightLayer = nightLayer ?: TextureSprite(subTextures[WeatherIcons.getPrecipitationCloud()]).apply {
        setSizeMode(2)
        this@WeatherSprite.addChild(this)
        this@WeatherSprite.nightLayer = this
      }
      nightLayer.setTextureRegion(subTextures[WeatherIcons.getPrecipitationCloud()])
      nightLayer.isVisible = true
      updateLayerAlpha()
    } else {
      nightLayer?.isVisible = false
    }

    // The control's size follows the day layer, which holds the main icon.
    setSize(dayLayer.width, dayLayer.height)
  }

  private fun updateLayerAlpha() {
    val alpha = WeatherIcons.toOpacity(intensity)
    dayLayer?.alpha = alpha
    nightLayer?.alpha = alpha
  }

  fun updateWeather(weather: MomentWeather, isHour: Boolean) {
    val landscapeContext = LandscapeStage.getInstance().helper
    showFrame(landscapeContext.pickIcon(weather, isHour))
    setIntensity(if (weather.sky.precipitation.isPrecipitating()) weather.sky.precipitation.computeDensity() else Float.NaN)
  }

  val weatherName: String
    get() = WeatherIcons.intensityOf(frameIndex)


  /**
   * Keeps the current frame and asks WeatherIcons for its variant with the given name.
   */
  fun setWeatherByName(value: String) {
    showFrame(WeatherIcons.withIntensity(frameIndex, value))
  }

  companion object
}
