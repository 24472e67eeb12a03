/*
 * Draws the hour scale of a time bar: a row of hour labels, an optional background stripe and a
 * narrow marker bar at the current local time. Location changes, time-state changes, format
 * changes and ticks of a timer that runs only while the state is live all lead to invalidation or
 * a redraw request. onRedraw then lays out the labels, the marker and the stripe color. Labels
 * come from a pool of TextFields in majorLabels, named by index; each pass resets the counter,
 * reuses slots in order and hides every slot past the final count.
 */
package app.timeline

import config.FeatureFlags
import i18n.Localizer
import app.location.PendingState
import app.time.TimeFormatterProvider
import app.time.TimeStateWatcher
import time.TimeUtils
import app.time.Timer
import app.ui.control.RsControl
import app.util.AdsState
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stripe
import app.actor.FontStyle
import text.LabelFactory
import text.TextField
import rs.core.event.SignalListener

class TimeLayer(private val timeBar: TimeBar) : RsControl() {
    /**
     * Only deltas flagged locationDirty trigger a relayout; the cast assumes every delta on this
     * channel is a PendingState.
     */
    private val locationListener = ChangeListener<DeltaEvent> { value ->
        val delta = value.delta as PendingState
        if (delta.locationDirty) {
            invalidateChildren()
        }
    }
    /**
     * Its change events restart or stop the timer and relayout the labels.
     */
    private val focusModel: TimeStateWatcher = TimeStateWatcher(this.timeBar.timeState)
    private val minorBar: ColorRectangle = ColorRectangle()
    private val majorLabels = DisplayObjectContainer()
    private val minorLabels = DisplayObjectContainer()
    /**
     * Runs only while the time state is live; each tick marks the layer dirty so the marker bar is
     * moved.
     */
    private val timer: Timer = Timer(60000)
    /**
     * Format changes are not handled inline; the relayout is posted through the companion.
     */
    private val updateCallback = SignalListener { postInvalidate(this) }
    private val timerListener = ChangeListener<Timer> { _ ->
        this.requestRedraw()
    }
    private val updateListener = ChangeListener<Any?> { _ ->
        this.updateTimerState()
        this.invalidateChildren()
    }
    /**
     * Skin changes can arrive before a stripe is set, and updateStripeColor throws on a null
     * stripe.
     */
    private val stageStyleListener = ChangeListener<Any?> { _ ->
        if (this.stripe != null) {
            this.updateStripeColor()
        }
    }

    lateinit var fontStyle: FontStyle

    /**
     * Set by requestRedraw; in onRedraw it triggers only the marker update, not a label relayout.
     */
    private var dirty = false
    private var stripe: Stripe? = null
    /**
     * 1 for left-to-right, -1 for right-to-left; refreshed each redraw and used to offset labels
     * and the marker by half their width before mirrorX.
     */
    private var direction = 1
    /**
     * Pool slots handed out in the current pass; obtainLabel raises it and hideLastLabel gives
     * back the last slot.
     */
    private var labelCount = 0
    /**
     * Reset to zero each pass and not raised by the layout code here, so hideUnusedLabels hides
     * every child of minorLabels.
     */
    private var minorLabelCount = 0

    /**
     * Needs the layer to be on a stage.
     */
    val scale3: Float
        get() {
            val skin = requireStage().buffers
            return skin.density
        }

    /**
     * The marker bar is added first, so it sits beneath both label containers; setStripe later
     * inserts the stripe beneath everything.
     */
    init {
        this.name = "timeLayer"
        this.addChild(this.minorBar)
        this.addChild(this.majorLabels)
        this.addChild(this.minorLabels)
        val businessLayer = this.timeBar.location
        businessLayer.onChange.add(this.locationListener)
        this.focusModel.onChange.add(this.updateListener)
        TimeFormatterProvider.onFormatChange.addListener(this.updateCallback)
        this.timer.onTick.add(this.timerListener)
        this.updateTimerState()
        this.requestRedraw()
    }

    /**
     * Extra gap after a label: 100 density units normally, 12 on narrow layouts; at density 2 that
     * is 200 or 24.
     */
    private fun labelSpacing(): Float {
        val s = 12 * scale3
        return if (!FeatureFlags.isNarrowLayout()) {
            100 * scale3
        } else {
            s
        }
    }

    /**
     * Slots left over from an earlier, longer pass would otherwise stay on screen.
     */
    private fun hideUnusedLabels() {
        var i = this.labelCount
        val n = this.majorLabels.children.size
        while (i < n) {
            val c = this.majorLabels.getChildAt(i)
            if (c.isVisible) {
                c.isVisible = false
            }
            i++
        }
        i = this.minorLabelCount
        val n2 = this.minorLabels.children.size
        while (i < n2) {
            val c2 = this.minorLabels.getChildAt(i)
            if (c2.isVisible) {
                c2.isVisible = false
            }
            i++
        }
    }

    /**
     * Hides without returning slots, so later obtainLabel calls take new slots and these stay
     * hidden below labelCount.
     */
    private fun hideLabels(labels: List<TextField>) {
        for (le in labels) {
            le.isVisible = false
        }
    }

    private fun layoutSimpleLabels() {
        val formatProvider = TimeFormatterProvider.getFormatter()
        val start = this.timeBar.timeState.getDayStart()
        // Every 6 hours by default; every 3 hours on wide, landscape layouts.
        var labelsCount = 5
        if (!FeatureFlags.isNarrowLayout() && !this.requireStage().isPortrait) {
            labelsCount = 9
        }
        var i = 0
        while (i < labelsCount) {
            // Integer division picks the hour before scaling: with 5 labels i*24/4 gives 0, 6, 12,
            // 18, 24; with 9 labels i*24/8 gives 0, 3, ..., 24.
            var ms = (i * 24 / (labelsCount - 1)) * 3600000L + start
            var labelText = formatProvider.format(ms)
            // The last label sits one second before the next midnight so it maps inside this day;
            // its text, formatted before the shift, becomes "24:00" in 24-hour format.
            if (i == labelsCount - 1) {
                ms -= 1000
                if (formatProvider.is24Hour()) {
                    labelText = "24:00"
                }
            }
            val x = this.timeBar.xForTimeMs(ms)
            val le = this.obtainLabel()
            le.setText(labelText)
            le.x = this.timeBar.mirrorX(x - direction * le.width / 2)
            le.y = 0f
            i++
        }
    }

    /**
     * Both counters must be reset before layout, and unused slots hidden only after it, or labels
     * about to be reused would be hidden.
     */
    private fun updateLabels() {
        this.timeBar.timeState
        val isFullDay = this.timeBar.isFullDay
        this.labelCount = 0
        this.minorLabelCount = 0
        if (isFullDay) {
            this.layoutMajorLabels()
            this.layoutEndLabels()
        } else {
            this.layoutSimpleLabels()
        }
        this.hideUnusedLabels()
    }

    /**
     * Walks hours downward from offset by interval, placing each label left of the previous one;
     * returns the labels left visible.
     */
    private fun layoutHourLabels(offset: Int, interval: Int): List<TextField> {
        val stage = this.requireStage()
        val skin = stage.buffers
        val density = skin.density
        val formatProvider = TimeFormatterProvider.getFormatter()
        val nowMs1 = this.timeBar.timeState.getLocalTime()
        val dayStart = TimeUtils.startOfDay(nowMs1)
        val timeBarCursor = this.timeBar.timeBarCursor
        // Right side of the cursor at the current time; no label may reach left of this.
        val minWorldX = this.timeBar.xForTimeMs(nowMs1) + (timeBarCursor.width - 8 * density) / 2
        var rightMostLabelX = this.timeBar.xForTimeMs(dayStart + 24 * 3600000)
        val labels = ArrayList<TextField>()
        var i = offset
        // Hour 0 is never labeled. With (22, 3) the candidates are 22, 19, 16, ... 1, each shifted
        // down an hour whenever one overflows.
        while (i > 0) {
            val nowMs2 = i * 3600000L + dayStart
            val le = this.obtainLabel()
            le.alpha = 1f
            le.setText(formatProvider.format(nowMs2))
            val x = this.timeBar.xForTimeMs(nowMs2)
            val tooClose = x - le.width / 2 < minWorldX
            val tooFar = le.width / 2 + x > rightMostLabelX
            le.isVisible = !tooFar && !tooClose
            // A label overlapping the cursor ends the walk, since lower hours lie further left;
            // its slot stays counted but invisible.
            if (tooClose) {
                break
            }
            // An overflowing label gives its slot back and the next try is one hour earlier, not a
            // full interval.
            if (tooFar) {
                i--
                this.hideLastLabel()
            } else {
                // The next label must end at or before this label's left edge.
                rightMostLabelX = x - le.width / 2
                le.x = this.timeBar.mirrorX(x - direction * le.width / 2)
                le.y = 0f
                if (le.isVisible) {
                    labels.add(le)
                }
                i -= interval
            }
        }
        return labels
    }

    /**
     * The start hour is rounded down to a multiple of interval and raised before each label, so
     * with interval 5 at hour 13 the candidates are 15, 20 and 25, the last being 1:00 next day.
     */
    private fun layoutTickLabels(interval: Int): List<TextField> {
        val stage = this.requireStage()
        val skin = stage.buffers
        val density = skin.density
        val formatProvider = TimeFormatterProvider.getFormatter()
        val nowMs1 = this.timeBar.timeState.getLocalTime()
        val dayStart = TimeUtils.startOfDay(nowMs1)
        val gapX = 40 * density
        // Stretches the stripe from gapX before the left padding to gapX past the right padding,
        // half a density unit short of full height.
        this.stripe?.let {
            it.x = this.timeBar.leftPadding - gapX
            it.y = 0f
            it.setSize(this.width - 2 * this.timeBar.leftPadding + 2 * gapX, this.height - 0.5f * density)
        }
        val timeBarCursor = this.timeBar.timeBarCursor
        val minWorldX = this.timeBar.xForTimeMs(nowMs1) + (timeBarCursor.width - 8 * density) / 2
        val rightWorldX = this.timeBar.xForTimeMs(dayStart + 24 * 3600000)
        val labels = ArrayList<TextField>()
        var hour = TimeUtils.getHour(nowMs1) / interval * interval
        while (hour < 25) {
            hour += interval
            val ms = hour * 3600000L + dayStart
            val le = this.obtainLabel()
            le.setText(formatProvider.format(ms))
            le.alpha = 1f
            val worldX = this.timeBar.xForTimeMs(ms)
            le.x = this.timeBar.mirrorX(worldX - direction * le.width / 2)
            le.y = 0f
            // Shown only if the right edge plus labelSpacing lies left of the day end and the left
            // edge lies right of the cursor; otherwise the slot is returned.
            val tooClose = le.width / 2 + worldX + this.labelSpacing() < rightWorldX
            val tooFar = worldX - le.width / 2 > minWorldX
            le.isVisible = tooClose && tooFar
            if (!le.isVisible) {
                this.hideLastLabel()
            } else {
                labels.add(le)
            }
        }
        return labels
    }

    /**
     * Tries a 5-hour step, then a 3-hour step if fewer than 4 labels fit, then the hour walk from
     * 22 if at most 1 remains.
     */
    private fun layoutMajorLabels() {
        val stage = this.requireStage()
        val skin = stage.buffers
        val density = skin.density
        val gapX = 40 * density
        this.stripe?.let {
            it.x = this.timeBar.leftPadding - gapX
            it.y = 0f
            it.setSize(this.width - this.timeBar.leftPadding * 2 + gapX * 2, this.height - density * 0.5f)
        }
        var labels = this.layoutTickLabels(5)
        if (labels.size < 4) {
            this.hideLabels(labels)
            labels = this.layoutTickLabels(3)
        }
        if (labels.size <= 1) {
            this.hideLabels(labels)
            this.layoutHourLabels(22, 3)
        }
    }

    private fun layoutEndLabels() {
        val stage = this.requireStage()
        val skin = stage.buffers
        val density = skin.density
        val formatProvider = TimeFormatterProvider.getFormatter()
        val nowMs1 = this.timeBar.timeState.getLocalTime()
        val nowHour = TimeUtils.timeOfDay(nowMs1)
        val dayStart = TimeUtils.startOfDay(nowMs1)
        val gapX = 30 * density
        // Runs only when timeOfDay of now is not below 24 minus visibleHours.
        if (!(nowHour < 24 - this.timeBar.visibleHours)) {
            val ms = dayStart + 24 * 3600000
            val worldEndX = this.timeBar.xForTimeMs(ms)
            // The midnight label starts 2 density units past the day end instead of being
            // centered; in RTL it is moved back by its width after mirroring.
            val endLabelWorldX = worldEndX + 2 * density
            var leftmostLabelWorldX: Float
            val endLabel = this.obtainLabel()
            endLabel.setText(formatProvider.format(ms))
            endLabel.x = this.timeBar.mirrorX(endLabelWorldX)
            if (this.timeBar.isRtl()) {
                endLabel.x -= endLabel.width
            }
            leftmostLabelWorldX = endLabelWorldX + gapX + this.labelSpacing()
            val rightmostLabelWorldX = this.width
            // Hour 0 equals midnight and always falls left of the limit. At density 1 with wide
            // spacing, the limit is 2 + 30 + 100 = 132 past the day end, so a label's center must
            // lie more than 147 past it.
            for (hour in 0 until 24) {
                val hourMs = hour * 3600000L + ms
                val hourLabelWorldX = this.timeBar.xForTimeMs(hourMs)
                if (hourLabelWorldX > rightmostLabelWorldX) {
                    break
                }
                if (hourLabelWorldX - gapX / 2 > leftmostLabelWorldX) {
                    val le = this.obtainLabel()
                    le.setText(formatProvider.format(hourMs))
                    le.x = this.timeBar.mirrorX(hourLabelWorldX - direction * le.width / 2)
                    le.y = 0f
                    leftmostLabelWorldX = hourLabelWorldX + gapX + this.labelSpacing()
                }
            }
        }
    }

    /**
     * Must only follow an obtainLabel call; otherwise the lookup finds no child and the cast
     * fails.
     */
    private fun hideLastLabel() {
        this.labelCount--
        val childName = "txt_" + labelCount
        val c = this.majorLabels.getChildByNameOrNull(childName)
        (c as TextField).isVisible = false
    }

    /**
     * Creates missing labels with fontStyle, so it must be set before the first layout. Alpha and
     * visibility are reset on every call; callers may override them.
     */
    private fun obtainLabel(): TextField {
        val labelIndex = this.labelCount
        val childName = "txt_" + labelIndex
        var o = this.majorLabels.getChildByNameOrNull(childName) as TextField?
        if (o == null) {
            o = LabelFactory.create(this.fontStyle)
            o.name = childName
            this.majorLabels.addChild(o)
        }
        o.alpha = 0.8f
        o.isVisible = true
        this.labelCount++
        return o
    }

    /**
     * A focused bar shows the skin's focusColor; otherwise the stripe is fully transparent.
     */
    private fun updateStripeColor() {
        val stage = this.requireStage()
        val skin = stage.buffers
        var color = 0xFFFFFF
        var alpha = 0f
        if (this.timeBar.isFocused) {
            color = skin.getInt("focusColor")
            alpha = 1f
        }
        val stripe = this.stripe ?: throw IllegalStateException("Required value was null.")
        stripe.color = color
        stripe.alpha = alpha
    }

    private fun updateMinorLine() {
        val timeState = this.timeBar.timeState
        timeState.getLocalTime()
        val nowMs = this.timeBar.timeState.getLocalTime()
        val isFullDay = this.timeBar.isFullDay
        // Full-day mode only, and only when the state is not live or the world is disabled.
        val show = isFullDay && (!this.timeBar.timeState.isLive() || !this.timeBar.isWorldEnabled)
        this.minorBar.isVisible = show
        if (!show) {
            return
        }
        val stage = this.requireStage()
        val skin = stage.buffers
        val minorColor = skin.getInt("minorColor")
        val alpha = skin.getFloat("alpha")
        this.minorBar.color = minorColor
        this.minorBar.alpha = alpha
        val worldX = this.timeBar.xForTimeMs(nowMs)
        this.minorBar.x = this.timeBar.mirrorX(worldX - direction * this.minorBar.width / 2f)
        this.minorBar.y = 0f
        this.minorBar.width = 6 * this.scale3
        // Without a stripe the marker keeps its previous height.
        val stripe = this.stripe ?: return
        this.minorBar.height = stripe.height - this.scale3
    }

    private fun updateTimerState() {
        if (this.timeBar.timeState.isLive()) {
            this.timer.start()
        } else {
            this.timer.stop()
        }
    }

    fun getMajorLabels_(): DisplayObjectContainer = this.majorLabels

    /**
     * Undoes every registration made in init; the skin listener is handled in doStageRemoved.
     */
    override fun doDispose() {
        val businessLayer = this.timeBar.location
        businessLayer.onChange.remove(this.locationListener)
        this.focusModel.onChange.remove(this.updateListener)
        this.focusModel.dispose()
        // Mirrors the registration in init, so the callback is added and removed in matching
        // pairs.
        TimeFormatterProvider.onFormatChange.removeListener(this.updateCallback)
        this.timer.onTick.remove(this.timerListener)
        this.timer.stop()
    }

    /**
     * The skin listener needs a stage, so it is attached here instead of in init.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = this.requireStage()
        val skin = stage.buffers
        skin.changeEvent.add(this.stageStyleListener)
    }

    override fun doStageRemoved() {
        val stage = this.requireStage()
        val skin = stage.buffers
        skin.changeEvent.remove(this.stageStyleListener)
        super.doStageRemoved()
    }

    fun requestRedraw() {
        this.dirty = true
        this.scheduleUpdate()
    }

    /**
     * Labels relayout only after invalidation or during animation; the marker also moves on a
     * plain redraw request; the stripe color is refreshed every time once a stripe exists.
     */
    override fun onRedraw() {
        this.direction = if (Localizer.isRtl) -1 else 1
        if (this.childrenDirty || this.animationFlag) {
            this.updateLabels()
        }
        if (this.childrenDirty || this.animationFlag || this.dirty) {
            this.updateMinorLine()
        }
        this.stripe ?: return
        this.updateStripeColor()
    }

    /**
     * A second stripe is logged and ignored. Index 0 puts it under the marker and labels;
     * invalidation sizes it in the next layout.
     */
    fun setStripe(v: Stripe) {
        if (this.stripe != null) {
            severe("stripe already set")
            return
        }
        this.addChildAt(v, 0)
        this.stripe = v
        this.invalidateChildren()
    }

    companion object {
        // Called from the formatter callback; the invalidation runs on the layer's thread
        private fun postInvalidate(layer: TimeLayer) {
            layer.threadController.post { -> updateNow(layer) }
        }

        private fun updateNow(layer: TimeLayer) {
            layer.invalidateChildren()
        }
    }
}
