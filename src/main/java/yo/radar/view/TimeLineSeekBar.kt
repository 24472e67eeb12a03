/*
 * Stacks EvlaRexBar, a SeekBar and a status text. setState decides whether the bar takes input and
 * what the status line says. In LOADED the line shows the label of the SeekBarValue at the current
 * progress, refreshed on every progress change and on setValues. Progress changes, from the bar
 * itself or from drag, reach the ProgressChangeListener.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.time.TimeFormatterProvider
import i18n.Localizer
import rs.core.event.EventDispatcher2
import timeline.SeekBarValue

/**
 * The radar's time line: the weather row over a seek bar of the radar frames, and a status line
 * that shows the load state (a tap on an error retries: the tiles, or the weather) or, once
 * loaded, the selected frame's label.
 */
class TimeLineSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    enum class State {
        LOADING,
        LOADING_WEATHER,
        LOADED,
        ERROR,
        ERROR_LOADING_WEATHER
    }

    interface ProgressChangeListener {
        fun onTrackingStarted(seekBar: SeekBar)

        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)

        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    @JvmField val retrySignal = EventDispatcher2()
    @JvmField val weatherRetrySignal = EventDispatcher2()

    /** The location's time zone (hours from GMT) that the labels are in. */
    var timeZone = 0f

    private val evlaRexBar = EvlaRexBar(context)
    private val seekBar = SeekBar(context)
    private val statusView = TextView(context)
    private var state = State.LOADING
    private var values: List<SeekBarValue> = emptyList()
    private var listener: ProgressChangeListener? = null
    /**
     * True only while drag sets the progress, so those changes reach the listener as from the
     * user.
     */
    private var dragging = false

    init {
        orientation = VERTICAL
        addView(evlaRexBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        statusView.gravity = Gravity.CENTER
        addView(statusView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        statusView.setOnClickListener { onStatusClick() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                showLabel()
                // A setProgress call reports fromUser false; a change made by drag reports true.
                listener?.onProgressChanged(bar, progress, fromUser || dragging)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                listener?.onTrackingStarted(bar)
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                listener?.onStopTrackingTouch(bar)
            }
        })
        setState(State.LOADING)
    }

    private fun onStatusClick() {
        // Only the two error states retry; a tap in any other state does nothing.
        if (state == State.ERROR) retrySignal.dispatch()
        if (state == State.ERROR_LOADING_WEATHER) weatherRetrySignal.dispatch()
    }

    fun setState(state: State) {
        this.state = state
        // The bar takes input in LOADED and while the weather loads or has failed; in LOADING and
        // ERROR it is disabled.
        seekBar.isEnabled = state == State.LOADED || state == State.LOADING_WEATHER || state == State.ERROR_LOADING_WEATHER
        statusView.text = when (state) {
            State.LOADING, State.LOADING_WEATHER -> Localizer.translate("Loading...")
            State.ERROR -> Localizer.translate("Network error") + ". " + Localizer.translate("Retry")
            State.ERROR_LOADING_WEATHER -> Localizer.translate("Error") + ". " + Localizer.translate("Retry")
            State.LOADED -> ""
        }
        // LOADED first clears the text, then shows the current frame's label in its place.
        if (state == State.LOADED) showLabel()
    }

    private fun showLabel() {
        if (state != State.LOADED) return
        // A progress beyond the values, as before setValues, gives an empty line: with 3 values
        // and progress 5, getOrNull returns null.
        statusView.text = values.getOrNull(seekBar.progress)?.label ?: ""
    }

    fun getEvlaRexBar(): EvlaRexBar = evlaRexBar

    fun getSeekBarWithLabel(): SeekBar = seekBar

    fun setMax(max: Int) {
        seekBar.max = max
    }

    fun setValues(values: List<SeekBarValue>) {
        this.values = values
        showLabel()
    }

    fun setProgress(progress: Int) {
        seekBar.progress = progress
    }

    fun setProgressChangeListener(listener: ProgressChangeListener?) {
        this.listener = listener
    }

    /**
     * Compares on-screen positions, the bar's visible rectangle against the touch's raw
     * coordinates, so the event may come from another view.
     */
    fun isTouchOnSeekBar(event: MotionEvent): Boolean {
        val bounds = Rect()
        seekBar.getGlobalVisibleRect(bounds)
        return bounds.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * A disabled bar cannot be dragged, nor can one whose max of 0 leaves a single position.
     */
    fun canDrag(): Boolean = seekBar.isEnabled && seekBar.max > 0

    fun startDrag() {
        listener?.onTrackingStarted(seekBar)
    }

    /** Moves the selection to the frame under the touch's x on the seek bar. */
    fun drag(event: MotionEvent) {
        val bounds = Rect()
        seekBar.getGlobalVisibleRect(bounds)
        // Track width without the bar's padding; a zero or negative width, as before layout,
        // ignores the touch.
        val width = bounds.width() - seekBar.paddingLeft - seekBar.paddingRight
        if (width <= 0) return
        // Example: bounds left 100, paddingLeft 20, track width 400 and rawX 320 give 0.5, which
        // is progress 5 when max is 10. In right-to-left layout, 0.2 becomes 0.8.
        var fraction = (event.rawX - bounds.left - seekBar.paddingLeft) / width
        if (layoutDirection == LAYOUT_DIRECTION_RTL) fraction = 1f - fraction
        // A touch beyond either end clamps to the first or last frame.
        val progress = Math.round(fraction.coerceIn(0f, 1f) * seekBar.max)
        if (progress == seekBar.progress) return
        dragging = true
        seekBar.progress = progress
        dragging = false
    }

    companion object {
        /** A local time as the clock shows it. */
        fun formatTime(localTime: Long): String = TimeFormatterProvider.getFormatter().format(localTime)
    }
}
