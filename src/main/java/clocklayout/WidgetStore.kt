// Stand-in for the big clock widget's text layout (README 'Stand-ins'): it fits no text; the clock gets the
// big clock's own plain sizes (48 dp, the AM/PM a third of it), the views keep their own time zone and format.
package clocklayout

import android.content.Context
import app.moment.ModelChangeSet
import app.time.TimeFormatterProvider
import app.ui.intent.DimensionUtils
import widgetlayout.PaddingParams

/** Lays out the big clock widget's texts for its size and moment (ClockBigViewController). Imported as storage.WidgetStore too. */
class WidgetStore(private val context: Context) {
    private var width = 0
    private var height = 0
    private var moment: ModelChangeSet? = null
    private var locationName: String? = null

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setMoment(moment: ModelChangeSet) {
        this.moment = moment
    }

    fun setTimeZone(locationName: String?) {
        this.locationName = locationName
    }

    val layout: ClockLayout
        get() {
            val clockSize = DimensionUtils.dpToPx(context, 48)
            val time = moment?.moment?.localTime ?: System.currentTimeMillis()
            val ampm = TimeFormatterProvider.getFormatter().formatAmPm(time)
            return ClockLayout(
                ampmVisible = ampm.isNotEmpty(),
                paddings = ClockPaddings(PaddingParams(textSize = clockSize), PaddingParams(textSize = clockSize / 3)),
            )
        }

    class ClockPaddings(@JvmField val clock: PaddingParams, @JvmField val ampm: PaddingParams)

    /** Null time zone and format: the views' own (the device's). */
    class ClockLayout(
        @JvmField val ampmVisible: Boolean,
        @JvmField val paddings: ClockPaddings,
        @JvmField val timeZone: String? = null,
        @JvmField val format: String? = null,
        @JvmField val alarmVisible: Boolean = false,
        @JvmField val alarmText: String? = null,
    ) {
        fun isLocationBelow(): Boolean = false
    }
}
