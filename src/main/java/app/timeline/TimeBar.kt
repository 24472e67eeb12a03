package app.timeline

import app.actor.FontStyle
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.time.ForecastState
import app.ui.control.RsControl
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import time.TimeUtils

/**
 * The main screen's forecast time line: the moment's day laid along the bar between a left padding
 * on each side. Its layers place themselves through [xForTimeMs] and [timeAtPosition] (local times,
 * left to right) and [mirrorX] for right-to-left text.
 */
class TimeBar(val momentModel: ModelChangeSet) : RsControl() {
    override val skinName: String? = "TimeBar"

    val location: LocationSelector get() = momentModel.location

    /** The moment the bar shows and moves. */
    val timeState: ForecastState get() = momentModel.moment

    var leftPadding = 0f
    var zoomFactor = 0f

    /** Hours across the content: the whole day (no zoom rule is shown). */
    val visibleHours = 24f

    // No rule shows when the bar wraps past midnight, expands or switches to its hour-tick mode.
    val isFullDay = false
    val isWrapped = false
    val isExpanded = false

    val timeLayer = TimeLayer(this)
    val temperatureLayer = TemperatureLayer(this)
    val nowMarker = NowMarker()
    val dayLabels = DayLabels()
    val timeBarCursor = CursorLayer(this)

    /** The weather icons along the day; made when the bar first goes on a stage, whose UI atlas holds their icon sets. */
    var weatherLayer: WeatherLayer? = null

    var todaySkin: DisplayObject? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidateChildren()
        }
    var todayBackSkin: DisplayObject? = null
    var tomorrowSkin: DisplayObject? = null

    private val momentListener = ChangeListener<ForecastState> { invalidateChildren() }

    init {
        name = "timeBar"
        addChild(timeLayer)
        // the time line's focus band, which the layer colours and lays out
        timeLayer.setStripe(rs.lib.mp.pixi.Stripe())
        addChild(temperatureLayer)
        addChild(nowMarker)
        addChild(dayLabels)
        addChild(timeBarCursor)
    }

    fun getCursorLayer(): CursorLayer = timeBarCursor

    fun isRtl(): Boolean = Localizer.isRtl

    fun mirrorX(x: Float): Float = if (isRtl()) width - x else x

    fun startOfViewMs(): Long = timeState.getDayStart()

    fun endOfDayMs(): Long = startOfViewMs() + TimeUtils.DAY

    private val lineWidth: Float get() = width - 2 * leftPadding

    fun xForTimeMs(time: Long): Float =
        leftPadding + (time - startOfViewMs()) / (visibleHours * TimeUtils.HOUR) * lineWidth

    fun timeAtPosition(x: Float): Long =
        startOfViewMs() + ((x - leftPadding) / lineWidth * visibleHours * TimeUtils.HOUR).toLong()

    fun setStartPadding(padding: Float) {
        leftPadding = padding
        invalidateChildren()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (weatherLayer == null) weatherLayer = WeatherLayer(this).also { addChildAt(it, children.indexOf(temperatureLayer) + 1) }
        timeState.onChange.add(momentListener)
    }

    override fun doStageRemoved() {
        timeState.onChange.remove(momentListener)
        super.doStageRemoved()
    }

    override fun onRedraw() {
        todaySkin?.let { DisplayUtil.setSize(it, width, height) }
        timeLayer.setSize(width, height)
        temperatureLayer.setSize(width, height)
        weatherLayer?.setSize(width, height)
        nowMarker.x = mirrorX(xForTimeMs(TimeUtils.nowLocal(timeState.getTimeZone())))
        nowMarker.y = 0f
        dayLabels.width = width
        timeBarCursor.x = mirrorX(xForTimeMs(timeState.getLocalTime()))
        timeBarCursor.y = height / 2f
    }

    /** The mark of the clock's time: a stripe as high as the marker; its time font is the time and temperature labels'. */
    inner class NowMarker : RsControl() {
        private var stripe: DisplayObject? = null

        fun setTimeStripe(value: DisplayObject) {
            stripe?.let { removeChild(it) }
            stripe = value
            addChild(value)
            invalidateChildren()
        }

        fun setTimeFontStyle(value: FontStyle) {
            timeLayer.fontStyle = value
            timeLayer.invalidateChildren()
            temperatureLayer.setTextFormat(value)
            temperatureLayer.invalidateChildren()
        }

        override fun onRedraw() {
            val s = stripe ?: return
            DisplayUtil.setSize(s, DisplayUtil.widthOf(s), height)
            s.x = -DisplayUtil.widthOf(s) / 2f
        }
    }

    /** The row of the bar's day names, in [textFormat]; which day texts it shows is shown nowhere. */
    class DayLabels : RsControl() {
        var textFormat: FontStyle? = null
    }
}
