package ui.palette

import app.thunder.LandscapeContext
import app.weather3.MomentWeather
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The lit windows of a city building (KupchinoScene, OzerkiLightsLandscape, DowntownScene): the
 * coloured rectangles its [layout] builds, shown while the lamps of the context it was handed are
 * on, as the scenes' other lit windows and lamps are. Stand-in for their animation: how the lights
 * change while playing ([isPlay]), with the weather ([setWeatherSource]) and in the draw [layer] is
 * shown nowhere, so those are kept only.
 */
class LightsSprite(capacity: Int) : DisplayObjectContainer() {
    val layout = SpriteSheet(this, capacity)
    var isPlay = false
    var layer = 0
    private var context: LandscapeContext? = null
    private var weather: MomentWeather? = null

    fun setContextSource(context: LandscapeContext) {
        this.context = context
        updateVisibility()
    }

    fun setWeatherSource(weather: MomentWeather) {
        this.weather = weather
    }

    /** The scenes recolour the lights when the context's light changes: the lamps may be on or off now. */
    override fun updateColorTransform() {
        super.updateColorTransform()
        updateVisibility()
    }

    private fun updateVisibility() {
        val context = context ?: return
        isVisible = context.light.isOn
    }
}
