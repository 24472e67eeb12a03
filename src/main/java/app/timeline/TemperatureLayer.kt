/*
 * Draws temperature labels along the time bar for the shown time range. onRedraw hides every
 * label, resets the label counter and chooses the range. layoutTemperatures then builds a list of
 * points: the day's low and high from the forecast's temperature range, plus forecast values
 * interpolated into the gaps between them. placeLabels turns each point into a reused TextField
 * named by its order, pushing each label to the right of the previous one. While the layer is on a
 * stage, location, unit and localisation changes invalidate it.
 */
package app.timeline

import config.FeatureFlags
import i18n.Localizer
import app.location.PendingState
import parameter.Interpolator2
import app.util.AdsState
import app.util.Clock
import app.actor.FontStyle
import text.LabelFactory
import text.TextField
import app.ui.control.RsControl
import units.UnitFormatter
import app.weather.TemperatureRange as ForecastSegment
import kotlin.math.abs
import kotlin.math.floor
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.event.SignalListener

class TemperatureLayer(
    private val timeBar: TimeBar
) : RsControl() {


    private var textFormat: FontStyle? = null
    private val interpolator = Interpolator2()

    private var labelIndex = 0

    private var labelColor = 0xffffff
    private var direction = 1

    init {
        name = "temperatureLayer"
    }

    /**
     * Returns null for an empty or reversed range. Otherwise it asks the moment weather for its
     * temperature range and converts a found range to local time using the time zone value from
     * timeState.
     */
    private fun findSegment(start: Long, end: Long): ForecastSegment? {
        val momentModel = timeBar.momentModel
        val hoursOfDay = timeBar.timeState.getTimeZone()
        if (start < end) {
            momentModel.momentWeather.initialize()
            val segment = momentModel.momentWeather.findTemperatureRange(start, end)
            segment?.toLocalTime(hoursOfDay)
            return segment
        }
        return null
    }

    /**
     * Minimum distance between neighbouring labels, scaled to the stage UI.
     */
    private fun getLabelSpacing(): Float = if (FeatureFlags.isCompactLayout()) {
        // With scale 2, the spacing is 115 in compact layout and 180 otherwise.
        57.5f * getLabelScale()
    } else {
        90 * getLabelScale()
    }


    private fun hideLabels() {
        val n = children.size
        for (i in 0..<n) {
            // Every child is cast to TextField. Labels are hidden rather than removed, so
            // placeLabels can reuse them by name.
            val label = getChildAt(i) as TextField
            label.isVisible = false
        }
    }

    private fun layoutTemperatures(fromTime: Long, toTime: Long): Float {
        val stage = requireStage()
        stage.buffers.scale
        // The time zone value is multiplied by 3,600,000; for example, 3 gives 10,800,000 ms,
        // which is subtracted from screen times before querying the forecast.
        val offset = (timeBar.timeState.getTimeZone() * 3600000L).toLong()
        val segment = findSegment(fromTime - offset, toTime - offset)
        // map times to screen coordinate and then decide the layout of labels
        val segmentPoints = ArrayList<TemperaturePoint>()
        val left = timeBar.xForTimeMs(fromTime)
        val right = timeBar.xForTimeMs(toTime)

        if (segment != null) {
            // checkNotNull throws if a found range lacks its min or max.
            val low = checkNotNull(segment.min)
            val high = checkNotNull(segment.max)
            var tmin = low.time
            var tmax = high.time
            var pmin = TemperaturePoint(this, x = timeBar.xForTimeMs(tmin), temperature = low.value)
            pmin.setHighlighted(true)
            var pmax: TemperaturePoint? = null
            // A second point for the high is added only when it differs from the low and lies more
            // than one label spacing away on screen; otherwise the low stands alone.
            if (high.value != low.value) {
                val x = timeBar.xForTimeMs(tmax)
                if (abs(x - pmin.getX()) > getLabelSpacing()) {
                    val point = TemperaturePoint(this, high.value, x)
                    point.setHighlighted(true)
                    // The two points are kept in time order, so whichever of low and high comes
                    // earlier is first in the list.
                    if (tmax < tmin) {
                        // swap them
                        pmax = pmin
                        pmin = point
                    } else {
                        pmax = point
                    }
                }
            }
            segmentPoints.add(pmin)
            if (pmax != null) {
                segmentPoints.add(pmax)
            }
        }

        // add points between high/low
        var time = fromTime
        var screenAnchorX = timeBar.xForTimeMs(time)
        val forecast = timeBar.location.computeController.forecast
        val builder = interpolator
        val nPoints = segmentPoints.size
        var top = 0f
        // position in the list, which grows as points are inserted
        var listIndex = 0
        // Runs nPoints + 1 passes: one for the gap before each low or high point and a last one
        // for the gap up to the right edge. top is the furthest anchor reached, so a gap never
        // starts inside the half spacing reserved after an earlier point.
        for (index in 0..nPoints) {
            if (screenAnchorX > top) top = screenAnchorX
            val x1: Float
            if (index == nPoints) {
                // up to the end
                x1 = right
            } else {
                // avoid other points
                val point = segmentPoints.get(listIndex)
                x1 = point.getX() - getLabelSpacing() / 2f
                screenAnchorX = point.getX() + getLabelSpacing() / 2f
            }
            // When the reserved area before the point starts left of top, there is no room, so
            // only listIndex moves past the point.
            if (x1 < top) {
                listIndex++
                continue
            }
            val d = x1 - top
            // number of labels that fit into the gap
            val n = floor((d / getLabelSpacing()).toDouble()).toInt()
            for (i in 0..<n) {
                var x = (i + 0.5f) / n * d + top;
                var t = timeBar.timeAtPosition(x);
                // Positions past the range end are clamped to toTime.
                if (t > toTime) {
                    t = toTime;
                }
                var t2 = t - offset;
                var i2 = forecast.findIndex(t2);
                // Times that fall in no forecast interval produce no point.
                if (i2 != -1) {
                    var p1 = forecast.getIntervals().get(i2);
                    builder.setValue(p1.weather.temperature)
                    val p2 = p1.next
                    val temperature: Float
                    if (p2 != null) {
                        // r is the fraction of the interval elapsed; for example, 30 minutes into
                        // a 3-hour interval gives about 0.167, used to blend towards the next
                        // interval's temperature.
                        var r = (t2 - p1.startMs).toFloat() / (p1.endMs - p1.startMs)
                        builder.interpolate(p2.weather.temperature, r)
                        temperature = builder.getValue()
                    } else {
                        temperature = p1.weather.temperature.getValue()
                    }
                    // Inserting at listIndex keeps the new points before the low or high point
                    // that bounds this gap. Each insert shifts that point one slot right, hence
                    // the increment.
                    segmentPoints.add(
                        listIndex,
                        TemperaturePoint(this, x = x, temperature = temperature)
                    );
                    listIndex++
                }
            }
            // Steps past the low or high point that ended this gap.
            listIndex++
        }

        return placeLabels(left, segmentPoints);
    }

    /**
     * Places one label per point in list order and returns the x just past the last handled label
     * plus the minimum interval.
     */
    private fun placeLabels(leftEdge: Float, points: ArrayList<TemperaturePoint>): Float {
        var x = leftEdge
        val n = points.size
        val minInterval = 16 * getLabelScale()
        var dayCloseEdge = Float.Companion.NaN;
        if (timeBar.isFullDay) {
            dayCloseEdge = timeBar.xForTimeMs(timeBar.timeState.getDayStart() + 24 * 3600 * 1000L);
        }

        for (i in 0..<n) {
            val point = points.get(i)
            // The counter is reset to 0 by onRedraw, so each redraw reuses the same TextFields in
            // the same order.
            val name = "txt_" + labelIndex;
            labelIndex++
            val label = getOrCreateLabel(name);
            val temperature = point.getTemperature()
            // A NaN temperature hides its label and leaves x unchanged.
            if (temperature.isNaN()) {
                label.isVisible = false
                continue
            }
            var text = UnitFormatter.format("temperature", temperature, false)
            if (!UnitFormatter.getUnitSystem().hasDegreeSign()) {
                // A degree sign is appended only when the unit system's formatting does not
                // already include one.
                text = text + "\u00b0"
            }
            label.setText(text)
            label.isVisible = true
            label.multColor = getLabelColor()
            var updatedX = point.getX() - label.width / 2f
            // A label centred on its point is pushed right so it starts no earlier than x, the
            // previous label's right edge plus 16 × scale.
            if (updatedX < x) {
                updatedX = x
            }
            val margin = 8 * getLabelScale()
            if (!java.lang.Float.isNaN(dayCloseEdge)) {
                val leftEdge = dayCloseEdge + margin
                // A label overlapping the band of margin around dayCloseEdge is moved fully to the
                // side that holds its centre. For example, with edge 500, margin 8, width 40 and
                // start 470, the centre 490 is left of the edge, so the label starts at 452.
                if (updatedX < leftEdge && label.width + updatedX > dayCloseEdge - margin) {
                    if (updatedX + label.width / 2f < dayCloseEdge) {
                        updatedX = dayCloseEdge - label.width - margin
                    } else {
                        updatedX = leftEdge
                    }
                }
            }
            if (label.isVisible) {
                // Positions are computed left to right and then mirrored; in RTL the mirrored
                // label is also shifted left by its own width.
                label.x = timeBar.mirrorX(updatedX)
                if (timeBar.isRtl()) {
                    label.x = label.x - label.width
                }
            }
            x = updatedX + label.width + minInterval
        }
        return x
    }

    private fun getOrCreateLabel(name: String): TextField {
        var label = getChildByNameOrNull(name) as TextField?
        if (label == null) {
            // textFormat must be set before the first label is created, or checkNotNull throws.
            label = LabelFactory.create(checkNotNull(textFormat))
            label.name = name
            addChild(label)
        }
        return label
    }

    /**
     * Scale of the stage UI, applied to label spacing and margins.
     */
    fun getLabelScale(): Float {
        return requireStage().buffers.scale
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val time = Clock.now()
        // These listeners are removed in doStageRemoved using the same instances.
        timeBar.location.onChange.addListener(locationListener)
        UnitFormatter.onChange.addListener(unitsListener)
        Localizer.onChange.add(refreshListener)
        if (AdsState.interstitialReady) {
            val t = Clock.now()
            log("TemperatureLayer, enabled, ms=" + (t - time))
        }
    }

    override fun doStageRemoved() {
        timeBar.location.onChange.removeListener(locationListener)
        UnitFormatter.onChange.removeListener(unitsListener)
        Localizer.onChange.remove(refreshListener)
        super.doStageRemoved()
    }

    fun getLabelColor(): Int {
        return labelColor
    }

    private val locationListener = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            val d = e as DeltaEvent;
            val delta = d.delta as PendingState;
            // Only location, weather or info changes trigger a relayout; other pending-state
            // deltas are ignored.
            if (!delta.locationDirty && delta.weatherDelta == null && !delta.infoDirty) return
            invalidateChildren()
        }
    }
    private val unitsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // Invalidation is posted through threadController rather than run inside the listener.
            threadController.post { invalidateChildren() }
        }
    }

    private val refreshListener = SignalListener {
        threadController.post { invalidateChildren() }
    }


    fun setTextFormat(textFormat: FontStyle?) {
        this.textFormat = textFormat
    }

    override fun onRedraw() {
        // Nothing is laid out until the time bar has a nonzero width and height.
        if (timeBar.width == 0f) return
        if (timeBar.height == 0f) return
        direction = if (Localizer.isRtl) -1 else 1

        hideLabels()
        labelIndex = 0
        var fromTime = timeBar.timeState.getDayStart()
        var toTime = fromTime + 24 * 3600 * 1000L
        if (timeBar.isFullDay) {
            // In full-day mode the range starts one hour after the view start and ends at the time
            // under the layer's width minus the bar's left padding. Otherwise it spans 24 hours
            // from the day start.
            fromTime = 3600 * 1000L + timeBar.startOfViewMs()
            toTime = timeBar.timeAtPosition(width - timeBar.leftPadding)
        }
        layoutTemperatures(fromTime, toTime)
    }

    fun setLabelColor(value: Int) {
        // A colour change recolours existing labels immediately; placeLabels applies the colour to
        // labels it shows later.
        if (labelColor != value) {
            labelColor = value
            val n = children.size
            for (i in 0..<n) {
                val label = getChildAt(i) as TextField
                label.multColor = value
            }
        }
    }

    class TemperaturePoint(
        private val host: TemperatureLayer,
        private val temperature: Float,
        private val x: Float,
    ) {
        private var highlighted: Boolean = false

        fun getTemperature(): Float {
            return temperature
        }

        fun getX(): Float {
            return x
        }

        fun setHighlighted(value: Boolean) {
            highlighted = value
        }
    }
}
