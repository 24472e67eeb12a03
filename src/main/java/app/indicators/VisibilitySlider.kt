/*
 * A debug slider that writes visibility distance into YoModel.debugWeather, with a range of 50 to
 * 10000 in which the top value means unlimited. When added to a stage it sizes itself by the
 * buffer scale and starts from the landscape's effective distance. It then listens to its own
 * change signal and to the options, and its visibility follows DebugOptions.isVisibilityVisible.
 */
package app.indicators

import app.devtools.LandscapeHud
import i18n.Localizer
import format.NumberFormatter as NumberUtil
import app.weather3.MomentWeather
import rs.core.event.ChangeListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

internal class VisibilitySlider(screen: LandscapeHud) : Slider() {
    private val screen: LandscapeHud = screen
    private val visibilityListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            // The options change is handled by posting the visibility update through
            // threadController.
            threadController.post {
                this@VisibilitySlider.isVisible = DebugOptions.isVisibilityVisible
            }
        }
    }
    private val weatherListener: ChangeListener<Slider> = object : ChangeListener<Slider> {
        override fun onEvent(event: Slider) {
            val value = currentValue
            val weather: MomentWeather = YoModel.debugWeather
            // Reset clears the previous setting before the new one is applied, then update and
            // markFresh push it through the weather.
            weather.visibility.reset()
            // Only the exact maximum counts as unlimited; every other value is used as a distance.
            if (value == 10000.0f) {
                weather.visibility.setUnlimited(true)
            } else {
                weather.visibility.setDistance(value)
            }
            weather.visibility.update()
            weather.markFresh()
            weather.update()
        }
    }

    init {
        name = "visibilitySlider"
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val sm = requireStage().buffers
        val scale = sm.scale
        height = 10 * scale
        minValue = 50.0f
        maxValue = 10000.0f
        // The initial value is set before weatherListener is added, so if setting it fires
        // changedSignal, nothing is written to the debug weather.
        setCurrentValue(screen.landscapeContext.weather.visibility.getEffectiveDistance())
        changedSignal.add(weatherListener)
        setValueFormatter(SliderFormatter())
        setText(Localizer.translate("Visibility") + " ")
        val options = YoModel.options
        options.onChange.add(visibilityListener)
        isVisible = DebugOptions.isVisibilityVisible
    }

    override fun doStageRemoved() {
        val options = YoModel.options
        options.onChange.remove(visibilityListener)
        super.doStageRemoved()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) {
            val wasVisible = super.isVisible
            super.isVisible = visible
            // Only a change from hidden to visible resets the debug visibility; hiding or showing
            // again does nothing.
            if (!visible || wasVisible) return
            val weather: MomentWeather = YoModel.debugWeather
            weather.visibility.reset()
            weather.markFresh()
            weather.update()
        }

    internal class SliderFormatter : Slider.ValueFormatter() {
        override fun format(v: Float): String {
            return "" + NumberUtil.format(v)
        }
    }
}
