/*
 * Shows a clock as hour and minute text fields on either side of a colon, with an optional am/pm
 * suffix and date line, all read from a ForecastState. Adding the control to a stage subscribes it
 * to the stage buffers, two timers, the moment and formatter changes. The first add builds the
 * text fields, and later adds only re-apply fonts; removal stops the timers and unsubscribes. A
 * one-second timer refreshes the text and re-decides the colon state: it is shown on even seconds,
 * hidden on odd ones, and spun by a 16 ms timer during second 59. refreshText schedules an update,
 * and onRedraw then lays the fields out relative to the colon's height.
 */
package app.indicators

import i18n.CalendarNames
import i18n.Localizer
import config.FeatureFlags
import text.LabelFactory
import text.TextField
import app.time.ForecastState
import app.time.MathUtils
import app.time.Timer
import app.time.TimeFormatterProvider
import time.TimeUtils
import app.ui.control.RsControl
import app.util.AdsState
import app.util.Clock
import rs.core.event.ChangeListener
import kotlin.math.ceil
import kotlin.math.floor
import rs.core.event.SignalListener

class TimeLabel(moment: ForecastState) : RsControl() {
    /**
     * Guards the one-time creation of the five lateinit text fields in doStageAdded; every other
     * method that touches them assumes this has happened.
     */
    private var initialized2 = false
    private var dateVisible = false
    private var useShortFormat = false
    private lateinit var leftTxt: TextField
    private lateinit var rightTxt: TextField
    private lateinit var columnTxt: TextField
    private lateinit var ampmTxt: TextField
    private lateinit var dateTxt: TextField
    /**
     * Clock time at which the current colon spin began, used by rotationListener as angle zero.
     */
    private var minuteStartTime: Long = 0L
    private val secondTicker = Timer(1000L)
    /**
     * Runs only while the colon spins during second 59; updateColumn stops it on every call.
     */
    private var rotationTicker = Timer(16L)

    private var label = "TimeLabel"
    private var amPmEnabled = true
    private val moment: ForecastState = moment
    /**
     * With 0, onRedraw reserves the am/pm width when centring; other values centre on the full
     * width.
     */
    private var align = 0
    /**
     * When false, updateTicking keeps the second timer stopped.
     */
    private var active = true

    /**
     * Each second refreshes the text, then recomputes the colon state and whether ticking should
     * continue.
     */
    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            refreshText()
            updateTicking()
        }
    }

    private val rotationListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            // One full turn of the colon per second
            val angle = (Clock.now() - minuteStartTime) / 1000.0f * 6.283185307179586
            columnTxt.rotation = angle.toFloat()
        }
    }

    /**
     * Both signal listeners defer refreshText through threadController.post instead of calling it
     * directly.
     */
    private val refreshRunnable = SignalListener {
        threadController.post { refreshText() }
    }

    private val refreshRunnableLater = SignalListener {
        threadController.post { refreshText() }
    }

    private val momentListener = object : rs.core.event.ChangeListener<ForecastState> {
        override fun onEvent(value: ForecastState) {
            refreshText()
            updateTicking()
        }
    }

    private val styleListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            applyColorAndAlpha()
        }
    }

    override fun doInit() {
    }

    override fun doStageAdded() {
        super.doStageAdded()

        val sm = requireStage().buffers

        sm.changeEvent.add(styleListener)
        rotationTicker.onTick.add(rotationListener)
        secondTicker.onTick.add(tickListener)
        moment.onChange.add(momentListener)
        TimeFormatterProvider.onFormatChange.add(refreshRunnable)
        // Removal repeats this check, so the subscription stays balanced only while the flag keeps
        // its value between add and remove.
        if (AdsState.debugEnabled) {
            TimeUtils.doTraceLabelFilter.add(refreshRunnableLater)
        }


        // Only the first add creates fields; later adds reuse them, so a dateVisible change made
        // while detached reaches them through applyFonts.
        if (!initialized2) {
            initialized2 = true

            val root = sm.requireRootControl
            var fontStyle = root.largeFontStyle
            if (FeatureFlags.useHugeFont()) {
                fontStyle = root.hugeFontStyle
            }
            var amPmStyle = root.ampmFontStyle
            // With the date shown, the medium style replaces large or huge, and the am/pm suffix
            // uses it too.
            if (dateVisible) {
                fontStyle = root.mediumFontStyle
                amPmStyle = fontStyle
            }
            leftTxt = LabelFactory.createTextField(fontStyle)
            addChild(leftTxt)

            columnTxt = LabelFactory.createTextField(fontStyle)
            addChild(columnTxt)
            columnTxt.text = ":"

            rightTxt = LabelFactory.createTextField(fontStyle)
            addChild(rightTxt)

            ampmTxt = LabelFactory.createTextField(amPmStyle)
            addChild(ampmTxt)

            dateTxt = LabelFactory.createTextField(root.smallFontStyle)
            addChild(dateTxt)
        } else {
            applyFonts()
        }

        updateTicking()
        refreshText()
    }

    override fun doStageRemoved() {
        val sm = requireStage().buffers
        sm.changeEvent.remove(styleListener)
        // Timers are stopped before their listeners are removed, so no tick arrives after removal.
        secondTicker.stop()
        rotationTicker.stop()
        rotationTicker.onTick.remove(rotationListener)
        secondTicker.onTick.remove(tickListener)
        moment.onChange.remove(momentListener)
        TimeFormatterProvider.onFormatChange.remove(refreshRunnable)
        if (AdsState.debugEnabled) {
            TimeUtils.doTraceLabelFilter.remove(refreshRunnableLater)
        }
        super.doStageRemoved()
    }

    fun setActive(value: Boolean) {
        if (active == value) return;
        active = value
        updateTicking()
    }

    fun setDateVisible(value: Boolean) {
        if (dateVisible == value) return
        dateVisible = value
        // Off stage only the flag is stored, because the fields may not exist yet; doStageAdded
        // applies it later.
        if (stage == null) {
            return
        }
        applyFonts()
        refreshText()
    }

    fun setUseShortFormat(value: Boolean) {
        if (useShortFormat == value) return
        useShortFormat = value
        if (stage == null) {
            return
        }
        applyFonts()
        refreshText()
    }

    fun refreshText() {
        // Needs the text fields, so it must run only after the first doStageAdded.
        val tf = TimeFormatterProvider.getFormatter()
        val time = moment.getLocalTime()
        val hourText = tf.formatHours(time)
        leftTxt.text = hourText

        // Whole minutes since the epoch, then the minute of the hour; for example 3,723,000 ms
        // gives 62, then 2.
        val minutes = floor((time / 60000L).toDouble()).toInt() % 60
        val minuteText = MathUtils.formatMinute(minutes)
        rightTxt.text = minuteText

        var ampmVisible = false
        if (amPmEnabled) {
            val ampm = tf.formatAmPm(time)
            // An empty am/pm string hides the suffix; the field's old text is then left in place.
            ampmVisible = "" != ampm
            if (ampmVisible) {
                ampmTxt.text = ampm.lowercase()
            }
        }
        ampmTxt.isVisible = ampmVisible

        if (dateVisible) {
            val locale = Localizer.normalizeLocale(Localizer.currentLocale())
            val dayOfMonth = "" + TimeUtils.getDayOfMonth(time)
            val month = TimeUtils.getMonth(time)
            val monthName = CalendarNames.monthNames().get(month - 1)
            val weekDay = TimeUtils.getDayOfWeek(time)
            // Months count from 1, weekdays from 0 (Sunday), the names lists from 0.
            val weekDayName = CalendarNames.weekdayNames().get(weekDay)
            val dateLine = MathUtils.formatDate(monthName, weekDayName, dayOfMonth, locale)
            dateTxt.text = dateLine
        }
        // Visibility is set here even when the date is off, before applyColorAndAlpha reads it.
        dateTxt.isVisible = dateVisible

        applyColorAndAlpha()

        // The text widths may have changed, so a layout pass is requested.
        scheduleUpdate()
    }

    private fun applyFonts() {
        val root = requireStage().buffers.requireRootControl
        var fontStyle = root.largeFontStyle
        var amPmStyle = root.ampmFontStyle

        // The medium style is used only when the date and the short format are both on; the date
        // field's font is never changed here.
        if (dateVisible && useShortFormat) {
            fontStyle = root.mediumFontStyle
            amPmStyle = fontStyle
        }

        leftTxt.fontStyle = fontStyle
        columnTxt.fontStyle = fontStyle
        rightTxt.fontStyle = fontStyle
        ampmTxt.fontStyle = amPmStyle
    }

    private fun applyColorAndAlpha() {
        val sm = requireStage().buffers
        // -1 means no colour is stored, and the fields keep their current tint.
        val multColor = sm.getInt("color")
        if (multColor != -1) {
            leftTxt.multColor = multColor
            columnTxt.multColor = multColor
            rightTxt.multColor = multColor
            ampmTxt.multColor = multColor
            // A hidden date field is skipped; refreshText sets its visibility first, so it is
            // tinted once it shows.
            if (dateTxt.isVisible) {
                dateTxt.multColor = multColor
            }
        }
        var alpha = sm.getFloat("alpha")
        if (!alpha.isNaN()) {
            // With the world disabled the alpha is halved, for example 0.8 becomes 0.4.
            if (!isWorldEnabled) {
                alpha *= 0.5f
            }
            leftTxt.alpha = alpha
            columnTxt.alpha = alpha
            rightTxt.alpha = alpha
            ampmTxt.alpha = alpha
            if (dateTxt.isVisible) {
                dateTxt.alpha = alpha
            }
        }
    }

    private fun updateColumn(seconds: Int, resetRotation: Boolean) {
        // When ticking has stopped, resetRotation forces the colon to stay visible; for example
        // seconds 58 show it, 57 hide it and 59 spin it.
        val blink = seconds % 2 == 0 || resetRotation
        columnTxt.isVisible = true
        // Each call cancels any spin in progress, so a spin begun at 59 ends at the next tick.
        columnTxt.rotation = 0f

        rotationTicker.stop()
        if (!blink) {
            if (seconds == 59) {
                // The colon turns around during the last second of the minute
                minuteStartTime = Clock.now()
                rotationTicker.start()
                return
            }
            columnTxt.isVisible = false
        }
    }

    private fun updateTicking() {
        secondTicker.stop()
        val playing = moment.isLive() && !AdsState.adPlaying && active

        // Wall-clock seconds, not moment time; for example now % 60000 = 59,400 gives 59.
        val s60 = floor((TimeUtils.now() % 60000L / 1000).toDouble()).toInt()
        updateColumn(s60, !playing)

        // When not playing the colon stays shown and still; ticking resumes through setActive, a
        // moment change or a format refresh.
        if (!playing) return

        secondTicker.start()
    }

    override fun onRedraw() {
        if (stage == null) return

        val leftFieldHeight = leftTxt.height.toInt()
        var contentHeight = leftFieldHeight
        if (dateVisible) contentHeight += dateTxt.height.toInt()

        val totalHeight = if (!explicitHeight.isNaN()) explicitHeight.toInt() else contentHeight

        val ampmWidth = if (ampmTxt.isVisible && align == 0) ampmTxt.width else 0f
        // The scale is relative to a 51-pixel colon; a height of 102 gives s = 2, gap1 = 12 and
        // gap2 = colon width + 10.
        val s = columnTxt.height / 51.0f
        val gap1 = 6.0f * s
        val gap2 = columnTxt.width + 5 * s
        val gap3 = 0.0f * s
        val columnCenter = columnTxt.height / 2.0f
        // The colon pivots 4·s below its middle, so it spins about that point.
        val columnPivotY = 4.0f * s + columnCenter

        columnTxt.pivotX = floor(columnTxt.width / 2.0f)
        columnTxt.pivotY = floor(columnPivotY)

        // The x centre of the colon; for example width 300, am/pm width 40 and s = 1 give (300 −
        // 40 − 6) / 2 = 127.
        val centerX = ((if (align == 0) width - ampmWidth - gap1 else width) / 2.0f)
        val halfContentHeight = contentHeight / 2
        // Top of the content block when a taller explicit height is set; for example total 200 and
        // content 120 give 100 − 60 = 40.
        val centerY = (totalHeight / 2.0f) - halfContentHeight
        val textCenterY = centerY + leftTxt.height / 2.0f

        columnTxt.x = floor(centerX)
        columnTxt.y = floor(textCenterY)

        // The left text ends half of gap2 before the colon's centre, and the right text starts the
        // same distance after it.
        leftTxt.x = floor(centerX - leftTxt.width - gap2 / 2.0f - gap3)
        leftTxt.y = floor(textCenterY)
        // The pivot at half the colon height lines both texts up with the colon's vertical
        // reference.
        leftTxt.pivotY = floor(columnCenter)

        rightTxt.x = floor(centerX + gap2 / 2.0f + gap3)
        rightTxt.y = floor(textCenterY)
        rightTxt.pivotY = floor(columnCenter)

        ampmTxt.x = floor(rightTxt.x + rightTxt.width + gap1)
        val ampmY = rightTxt.y + rightTxt.height / 2.0f
        val ampmOffset = 4.5f
        // The am/pm bottom edge sits 4.5·s above the right text's mid-height, rounded up.
        ampmTxt.y = ceil(ampmY - s * ampmOffset - ampmTxt.height)

        if (dateVisible) {
            dateTxt.x = width / 2.0f - dateTxt.width / 2.0f
            // The date's bottom edge lines up with the bottom of the content block.
            dateTxt.y = (totalHeight / 2 + halfContentHeight) - dateTxt.height
        }

        // Without an explicit height, the control takes its content height and keeps its width.
        if (explicitHeight.isNaN()) {
            applySize(width, contentHeight.toFloat(), false)
        }

        applyColorAndAlpha()
    }

    override val skinName: String
        get() = label

    companion object
}
