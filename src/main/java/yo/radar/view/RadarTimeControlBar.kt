/*
 * Lays out, left to right and vertically centred, a play button at its natural size and the time
 * line, which takes all remaining width. Callers reach both through the getters and show or hide
 * the button with setPlayVisible.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

/** The radar's bottom bar: its own play button (shown in landscape) beside the time line. */
class RadarTimeControlBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val playButton = RadarPlayButton(context)
    private val timeLineSeekBar = TimeLineSeekBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(playButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(timeLineSeekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun getTimeLineSeekBar(): TimeLineSeekBar = timeLineSeekBar

    fun getPlayButton(): RadarPlayButton = playButton

    fun setPlayVisible(visible: Boolean) {
        // GONE frees the button's width for the time line.
        playButton.visibility = if (visible) VISIBLE else GONE
    }
}
