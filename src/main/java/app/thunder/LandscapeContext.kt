package app.thunder

import app.sound.SoundManager
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.thread.Validator

/**
 * The state a landscape is drawn from: wind, the speed of its time, play state, and the sound
 * manager its parts play through. A change is noted in the pending [ContextDelta]
 * ([requestDelta]); the collected delta reaches the [onChange] listeners in one DeltaEvent on the
 * context's thread, or at once through [apply].
 */
class LandscapeContext(val soundManager: SoundManager) {
    @JvmField
    val onChange = EventDispatcher<DeltaEvent>()

    private var delta: ContextDelta? = null
    private val validator = Validator(::validate, "LandscapeContext.validate()")
    private var playing = false
    private var windSpeed = Float.NaN
    private var timeSpeed = 1f

    var isDisposed = false
        private set

    /**
     * The delta of the changes not yet dispatched; the dispatch is scheduled.
     */
    fun requestDelta(): ContextDelta {
        var result = delta
        if (result == null) {
            result = ContextDelta()
            delta = result
        }
        validator.invalidate()
        return result
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    /**
     * Dispatches the pending delta now.
     */
    fun apply() {
        validator.validate()
    }

    private fun validate() {
        val delta = delta ?: return
        // Cleared first, so a listener that changes the context starts a new delta.
        this.delta = null
        onChange.dispatch(DeltaEvent(Event.defaultType(), delta))
    }

    fun isPlaying(): Boolean = playing

    fun setPlay(value: Boolean) {
        playing = value
    }

    /**
     * Meters per second, NaN while unknown.
     */
    fun windSpeed(): Float = windSpeed

    fun setWindSpeed(value: Float) {
        if (windSpeed == value || windSpeed.isNaN() && value.isNaN()) return
        windSpeed = value
        requestDelta().windChanged = true
    }

    /**
     * How many times faster than real time the landscape's clock runs.
     */
    fun timeSpeed(): Float = timeSpeed

    fun setTimeSpeed(value: Float) {
        if (timeSpeed == value) return
        timeSpeed = value
        requestDelta().timeChanged = true
    }

    fun dispose() {
        validator.cancel()
        delta = null
        onChange.dispose()
        isDisposed = true
    }
}
