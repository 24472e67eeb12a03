/*
 * A badge that counts down to a year-end date built from the current moment: December 24, or
 * December 31 where the location celebrates the new year. Change deltas from the moment model and
 * each day-timer tick call updateVisibility. That method recomputes the day difference and sets
 * the visibility of the badge, the icon and the label. onRedraw then lays out either the icon with
 * the label or the label alone.
 */
package app.controller

import text.LabelFactory
import text.TextField
import app.time.Calendar
import java.util.Calendar as JavaCalendar
import time.TimeUtils
import app.moment.MomentModelDelta
import app.dpi.LandscapeStage
import display.ShadowStyle
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.TextureSprite
import theme.attributes.HostView

class MomentBadge(view: HostView) : ControllerBase() {
    private var visible = false
    private val view: HostView = view
    private val label: TextField

    private val icon: TextureSprite

    private val modelChangeListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The delta is cast to MomentModelDelta, so any other delta type throws
            // ClassCastException; deltas that report no change are ignored.
            val delta = value.delta as MomentModelDelta
            if (delta.isChanged) {
                updateVisibility()
            }
        }
    }
    private val changeListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }
    private val labelHeight: Float

    companion object {}

    init {
        val atlas = LandscapeStage.getInstance().requireRoot
        icon = TextureSprite(atlas.getRegion("holy"))
        addChild(icon)
        val skinItem = view.screen.requireStage().buffers.requireRootControl
        label = LabelFactory.create(skinItem.mediumFontStyle)
        label.setText("?")
        label.align = 0
        val shadowStyle = ShadowStyle(0x888888, 0.8f)
        shadowStyle.dx = 2f
        shadowStyle.dy = 2f
        label.setShadow(shadowStyle)
        addChild(label)
        labelHeight = label.height * 0.89f
        // The icon is scaled so that 80% of its height matches 89% of the label height; for
        // example, label 40 and icon 100 give 35.6 / 80 = 0.445.
        val labelScale = labelHeight / (icon.height * 0.8f)
        icon.scaleX = labelScale
        icon.scaleY = labelScale
        val momentModel = view.momentSession.session
        momentModel.onChange.addListener(modelChangeListener)
        momentModel.dayTimer.onTick.addListener(changeListener)
        updateVisibility()
    }

    private fun updateVisibility() {
        val momentModel = view.momentSession.session
        val now = momentModel.moment.getLocalTime()
        val religionDate = TimeUtils.startOfDay(now)
        val calendar = Calendar()
        calendar.clear()
        // The target keeps the year of the current day, so on January 1 the difference is large
        // and only isHoliday keeps the badge showing.
        calendar.setTime(TimeUtils.startOfDay(now))
        // Month 11 is December, so the target is December 24.
        calendar.set(JavaCalendar.MONTH, 11)
        calendar.set(JavaCalendar.DAY_OF_MONTH, 24)
        if (momentModel.location.requireCurrentInfo().celebratesNewYear()) {
            calendar.set(JavaCalendar.MONTH, 11)
            calendar.set(JavaCalendar.DAY_OF_MONTH, 31)
        }
        val holy = calendar.getTime()
        // isHoliday is true on day 1 of the year.
        val isHoliday = TimeUtils.getDayOfYear(religionDate) == 1 && TimeUtils.getMinute(religionDate) == 0
        val daysUntil = TimeUtils.deltaDays(holy, religionDate)
        val wasVisible = visible
        // The badge shows for daysUntil from -1 to 7, or on the holiday.
        visible = (daysUntil >= -1 && daysUntil <= 7) || isHoliday
        if (visible != wasVisible) onVisibilityChange.dispatch(BadgeEvent(this))
        icon.isVisible = daysUntil >= -1 && daysUntil <= 7 && !isHoliday
        // The ranges differ: at daysUntil 0 or -1 the icon shows without a number, at 5 both show
        // with "5", and on the holiday only the year label shows.
        val holidayVisible = (daysUntil in 1..7) || isHoliday
        label.isVisible = holidayVisible
        if (holidayVisible) {
            // On the holiday itself the label shows the year instead of the days left
            if (isHoliday) {
                label.setText(TimeUtils.getYear(religionDate).toString())
            } else {
                label.setText(daysUntil.toString())
            }
        }
        scheduleUpdate()
    }

    override fun isBadgeVisible(): Boolean {
        return visible
    }

    override fun doDispose() {
        val momentModel = view.momentSession.session
        momentModel.dayTimer.onTick.removeListener(changeListener)
        momentModel.onChange.removeListener(modelChangeListener)
        super.doDispose()
    }

    override fun onRedraw() {
        icon.x = 0f
        icon.y = 0f
        if (icon.isVisible) {
            // With the icon, the label is centred at 45% of the icon's width and raised by 20% of
            // its height. Without the icon, the label is inset by 4 density units, for example 8
            // at density 2.
            label.x = icon.width * 0.45f - label.width / 2
            label.y = -icon.height * 0.2f
            setSize(icon.width, icon.height)
        } else {
            val offset = requireStage().buffers.density * 4
            label.x = offset
            label.y = 0f
            setSize(label.width, label.height)
        }
    }
}
