/*
 * Turns the bound landscape context's wind into a speed that keeps wandering, using an
 * InterpolatedValue whose every change is re-dispatched through landscapeChangeEvent, also exposed
 * as onChange and stage. Binding a context, or a context change flagged as weather or all, makes
 * updateWind recompute the generator's base value, spread and motion curve. isAnimating, paused
 * and setPaused all forward to the generator's pause flag, and dispose detaches both listeners and
 * stops the generator's timer.
 */
package app.wind.model

import kotlin.math.abs
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.severe
import app.thunder.LandscapeContext
import app.thunder.LandscapeContextDelta

class DynamicWindModel {
    private var landscapeContext: LandscapeContext? = null
    private var windGenerator: InterpolatedValue = InterpolatedValue()
    val landscapeChangeEvent = EventDispatcher<Any?>()

    init {
        windGenerator.setFrequency(5f)
        windGenerator.changeEvent.addListener(::onWindGeneratorChange)
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // A null event makes this cast throw.
        e as DeltaEvent
        if (landscapeContext == null) return
        val delta = e.delta as LandscapeContextDelta
        if (!(delta.all || delta.weather)) return
        updateWind()
    }

    private fun onWindGeneratorChange(e: Any?) {
        landscapeChangeEvent.dispatch(null)
    }

    private fun updateWind() {
        val landscapeContext = landscapeContext ?: return
        // NaN wind or gust readings count as 0, so the generator never gets a NaN base value.
        val windSpeed = landscapeContext.windSpeed().let { if (it.isNaN()) 0f else it }
        val gustSpeed = landscapeContext.weather.wind.gusts.getValue().let { if (it.isNaN()) 0f else it }
        var windSpeedAbsolute = abs(windSpeed)
        // Stronger gusts raise the spread to the mean of gust and signed wind: wind 4 with gusts
        // 10 gives (10 + 4) / 2 = 7, so offset 1.4 and acceleration 4, while wind -4 with gusts 10
        // gives 3.
        if (abs(gustSpeed) > windSpeedAbsolute) {
            windSpeedAbsolute = abs(gustSpeed) + windSpeed
            windSpeedAbsolute /= 2
        }
        val offset = 0.2f * windSpeedAbsolute
        var acceleration = windSpeed / 1f
        acceleration = abs(acceleration)

        // The curve starts at zero speed and accelerates by the absolute wind speed, so stronger
        // wind reaches each new target sooner.
        val motionCurve = InterpolatedValue.AcceleratedMotionCurve(0 * acceleration, acceleration)
        windGenerator.setOffsets(offset)
        windGenerator.curve = motionCurve
        windGenerator.setBaseValue(windSpeed)
    }

    fun dispose() {
        windGenerator.changeEvent.removeListener(::onWindGeneratorChange)
        windGenerator.stopInterpolation()
        landscapeContext?.let {
            it.onChange.removeListener(::onLandscapeContextChange)
            landscapeContext = null
        }
    }


    /** The wind moves only while animating (while its landscape plays): the generator is paused otherwise. */
    var isAnimating: Boolean
        get() = !windGenerator.isPaused()
        set(value) = windGenerator.setPaused(!value)

    fun getWindSpeed(): Float {
        return windGenerator.getValue()
    }

    fun getSpeed(): Float = getWindSpeed()

    /** Dispatched as the wind's speed moves. */
    val onChange: EventDispatcher<Any?>
        get() = landscapeChangeEvent

    fun setLandscapeContext(value: LandscapeContext?) {
        val landscapeContext = landscapeContext
        // Only null-to-context and context-to-null changes are accepted; replacing one context
        // with another is reported through severe and ignored.
        if (landscapeContext != null && value != null) {
            severe("DynamicWindModel, context is already set")
            return
        }
        if (landscapeContext != value) {
            landscapeContext?.let { it.onChange?.removeListener(::onLandscapeContextChange) }
            this.landscapeContext = value
            value?.let { it.onChange?.addListener(::onLandscapeContextChange) }
            value?.let { updateWind() }
        }
    }

    fun setPaused(value: Boolean) {
        windGenerator.setPaused(value)
    }

    var paused: Boolean
        get() = !isAnimating
        /**
         * JvmName keeps this setter's JVM signature apart from setPaused(Boolean).
         */
        @JvmName("assignPaused") set(value) = setPaused(value)

    /** The wind's speed now. */
    fun value(): Float = getWindSpeed()

    /** Dispatched as the wind's speed moves (as [onChange]). */
    val stage: EventDispatcher<Any?>
        get() = landscapeChangeEvent

    fun bind(context: LandscapeContext) = setLandscapeContext(context)

}
