/*
 * Turns a temperature Span into a LeapInfo notice. After setSource, setCityName and setThreshold,
 * buildInfo starts a fresh LeapInfo and runs four update steps, each filling its own fields from
 * the span. The steps write disjoint fields, so their order does not change the result. Without a
 * source every step returns early and the defaults remain.
 */
package app.measure

import android.graphics.Color
import i18n.Localizer
import time.TimeUtils
import app.util.AdsState
import app.weather3.WeatherText

class LeapInfoBuilder {

    private var source: Span? = null
    private var threshold = 0f
    private var cityName: String = "?"
    private var info = LeapInfo()

    private fun updateIconAndColor() {
        val span = this.source ?: return
        var icon = yo.app.R.drawable.ic_tem_rise_notification
        if (span.startValue < span.endValue) icon = yo.app.R.drawable.ic_tem_fall_notification
        // Example: a span from -3 to 2 is a winter leap and one from 28 to 20 a summer leap; in
        // debug any fall from above 0, such as 5 to 1, also counts; otherwise the first colour
        // stays.
        val isWinterLeap = span.startValue < span.endValue && span.startValue < 0
        var isSummerLeap = span.startValue > span.endValue && span.startValue >= 25
        if (AdsState.debugEnabled) isSummerLeap = isSummerLeap || span.startValue > span.endValue && span.startValue > 0
        var color = Color.parseColor("#8b9faf")
        if (isWinterLeap) color = Color.parseColor("#54a0c7") else if (isSummerLeap) color = Color.parseColor("#e88f5f")
        info.setReferenceTemp(icon)
        info.setTimestamp(color)
    }

    private fun updateAboutText() {
        val span = this.source ?: return
        val value = WeatherText.formatTemperature(span.startValue, true, true)
        val cityPrefix = Localizer.format("About {0}", value)
        info.setBottomText(cityPrefix + " " + cityName)
    }

    private fun updateTimeText() {
        val span = this.source ?: return
        val time = TimeUtils.addOffset(span.startTime, threshold)
        val value = TimeUtils.formatTime(time)
        // A null from formatTime leaves timeText at the fresh LeapInfo's empty default.
        if (value != null) info.setTimeText(value)
    }

    private fun updateForecastText() {
        val span = this.source ?: return
        var text = Localizer.translate("Warming expected tomorrow")
        var icon = yo.app.R.drawable.ic_tem_rise
        if (span.startValue < span.endValue) {
            text = Localizer.translate("Cooling expected tomorrow")
            icon = yo.app.R.drawable.ic_tem_fall
        }
        info.setTopText(text)
        info.setCurrentTemp(icon)
    }

    fun buildInfo(): LeapInfo {
        // Each call creates a new object, so a LeapInfo returned earlier is not changed by later
        // builds.
        info = LeapInfo()
        updateForecastText()
        updateIconAndColor()
        updateAboutText()
        updateTimeText()
        return info
    }

    fun setCityName(value: String) {
        cityName = value
    }

    fun setSource(span: Span?) {
        source = span
    }

    fun setThreshold(value: Float) {
        threshold = value
    }

    companion object
}
