/*
 * Wraps a TimeLabel for the given forecast state in a skinned container and sets its width from
 * density, clock format and device form. The width is computed when the indicator is added to the
 * stage. A subscription that recomputes it on format changes is added only when
 * AdsState.debugEnabled is true.
 */
package app.indicators

import app.util.AdsState
import config.FeatureFlags
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.SkinnedContainer
import app.time.ForecastState
import app.time.TimeFormatterProvider
import kotlin.math.ceil
import rs.core.event.SignalListener

class TimeIndicator(moment: ForecastState) : SkinnedContainer(TimeLabel(moment)) {
    /**
     * The width update is enqueued on threadController rather than run inside the signal.
     */
    private val timeListener = SignalListener {
        threadController.enqueue { updateWidth() }
    }
    private var iconMode = false
    var icon: DisplayObjectContainer? = null
        set(v) {
            if (field == v) return
            field = v
            invalidateSkin()
        }

    private fun updateWidth() {
        val dpc = requireStage().buffers.density
        // The base is 100 density units, plus 20 for a 12-hour clock, times 1.3 off phones or 1.5
        // on large screens; density 2, 12-hour and a non-large tablet give (200+40)*1.3 = 312. The
        // result is rounded up, and height is passed as Float.NaN.
        var w = 100 * dpc
        val timeFormatter = TimeFormatterProvider.getFormatter()
        if (!timeFormatter.is24Hour()) w += 20 * dpc
        if (!FeatureFlags.isPhone) {
            var fct = 1.3f
            if (FeatureFlags.isLargeScreen) {
                fct = 1.5f
            }
            w *= fct
        }
        w = ceil(w.toDouble()).toFloat()
        setSize(w, Float.NaN)
    }

    override fun chooseSkin(): DisplayObject? {
        val defaultSkin = this.defaultSkin
        return if (iconMode) icon else defaultSkin
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (AdsState.debugEnabled) {
            TimeFormatterProvider.onFormatChange.add(timeListener)
        }
        updateWidth()
    }

    /**
     * Unsubscribes under the same flag before the base removal runs.
     */
    override fun doStageRemoved() {
        if (AdsState.debugEnabled) {
            TimeFormatterProvider.onFormatChange.remove(timeListener)
        }
        super.doStageRemoved()
    }

    override val skinName: String get() = "TimeIndicator"

    val timeLabel: TimeLabel
        get() = content as TimeLabel

    init {
        name = "timeIndicator"
        inputEnabled = true
    }

    companion object
}
