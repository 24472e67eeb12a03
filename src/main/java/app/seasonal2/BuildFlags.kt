/*
 * Works out whether seasonal decorations (snowman, garlands) should show, and fires an event
 * whenever either flag flips. It recomputes at construction and again on every context change that
 * touches all fields or the day. `dispose` must be called to detach the listener from the context.
 */
package app.seasonal2

import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import time.TimeUtils
import app.thunder.LandscapeContext
import app.thunder.LandscapeContextDelta

class BuildFlags(private val context: LandscapeContext) {
    @JvmField
    var snowmanChanged: EventDispatcher<Event> = EventDispatcher<Event>()
    @JvmField
    var garlandsChanged: EventDispatcher<Event> = EventDispatcher<Event>()
    private var snowmanVisible = false
    private var garlandsVisible = false
    private val contextListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            // Deltas that change neither `all` nor `day` cannot affect the dates or season, so
            // they are ignored.
            if (!delta.all && !delta.day) return
            updateVisibility()
        }
    }

    init {
        context.onChange.add(contextListener)
        updateVisibility()
    }

    fun dispose() {
        context.onChange.remove(contextListener)
    }

    val isSnowmanVisible: Boolean
        get() = snowmanVisible

    fun isGarlandsVisible(): Boolean {
        return garlandsVisible
    }

    fun updateVisibility() {
        // With no current location info nothing is recomputed, and both flags keep their previous
        // values.
        if (context.model.location.currentInfo != null) {
            val yolib = context.isDecorationAllowed()
            val date = context.moment.getLocalTime()
            var armEnd = DayTimes.getSeasonEnd()
            val cameraInfo = context.model.location.currentInfo
                ?: throw IllegalStateException("Required value was null.")

            // Special locations use a different season end, which only affects the garlands.
            if (cameraInfo.isSpecialLocation()) {
                armEnd = DayTimes.getSpecialSeasonEnd()
            }

            val armStart = DayTimes.getSeasonStart()
            val afterStart = TimeUtils.compareDates(date, armStart, false) >= 0
            val beforeEnd = TimeUtils.compareDates(date, armEnd, false) <= 0
            val beforeSnowmanEnd = TimeUtils.compareDates(date, DayTimes.getSnowmanSeasonEnd(), false) <= 0
            val seasonIsWinter = context.season.id == "winter"
            // Either date condition is enough: on or after the season start, or on or before the
            // snowman end. The season must also be "winter" and decoration must be allowed.
            var snowmanVisible = yolib && seasonIsWinter && (afterStart || beforeSnowmanEnd)
            // The static `forceVisible` overrides both flags to true, even when decoration is not
            // allowed.
            if (forceVisible) {
                snowmanVisible = true
            }
            // The event fires only when the stored value actually changes, so repeated updates
            // with the same result stay silent.
            if (this.snowmanVisible != snowmanVisible) {
                this.snowmanVisible = snowmanVisible
                snowmanChanged.dispatch(Event("snowmanVisibleChange"))
            }
            var garlandsVisible = yolib && (afterStart || beforeEnd)
            if (forceVisible) {
                garlandsVisible = true
            }
            if (this.garlandsVisible != garlandsVisible) {
                this.garlandsVisible = garlandsVisible
                garlandsChanged.dispatch(Event("garlandsVisibleChange"))
            }
        }
    }

    companion object {
        @JvmField
        var forceVisible: Boolean = false
    }
}
