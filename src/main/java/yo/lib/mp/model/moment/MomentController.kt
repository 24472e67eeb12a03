/*
 * Moves a MomentModel's local time to a target, either at once or through a 350 ms sineInOut
 * animation of its localTimeMs property. It switches the moment to live when the time falls behind
 * the present or a live transition was requested. goLive raises isLiveTransitionPending, and
 * onLiveTransitionStateChange fires each time that flag is raised or cleared. dispose stops the
 * animator and detaches its listener.
 */
package yo.lib.mp.model.moment

import animation.Animator2
import animation.AnimatorListenerAdapter2
import animation.Interpolators
import animation.Property
import animation.ValueAnimator2
import app.time.MomentModel
import time.TimeUtils
import rs.core.event.EventDispatcher

class MomentController(val moment: MomentModel) {
    private val localTimeMsAnimator: ValueAnimator2 = ValueAnimator2.ofLong(moment, object : Property("localTimeMs") {
        override fun get(ob: Any?): Any? {
            return (ob as MomentModel).getLocalTime()
        }

        override fun set(ob: Any?, obOfValue: Any?) {
            (ob as MomentModel).setLocalTime(obOfValue as Long)
        }
    })

    private val localTimeMsAnimatorListener: Animator2.AnimatorListener = object: AnimatorListenerAdapter2() {
        override fun onAnimationEnd(animation: Animator2) {
            // After dispose, ending the animator must not touch the moment or fire events.
            if (isDisposing) return
            val nowTime = TimeUtils.nowLocal(moment.getTimeZone())
            if (isLiveTransitionPending || moment.getLocalTime() < nowTime) {
                moment.setLive()
            }
            isLiveTransitionPending = false
            onLiveTransitionStateChange.dispatch(null)
        }
    }

    var isLiveTransitionPending = false
        private set
    private var isDisposing = false
    var onLiveTransitionStateChange = EventDispatcher<Any?>()

    init {
        localTimeMsAnimator.setInterpolator(Interpolators.sineInOut())
        localTimeMsAnimator.addListener(localTimeMsAnimatorListener)
    }

    fun dispose() {
        isDisposing = true
        localTimeMsAnimator.end()
        localTimeMsAnimator.removeListener(localTimeMsAnimatorListener)
    }

    fun goLive() {
        if (moment.isLive()) return
        isLiveTransitionPending = true
        onLiveTransitionStateChange.dispatch(null)
        val liveTimeMs = TimeUtils.nowLocal(moment.getTimeZone())
        setTargetLocalTimeMs(liveTimeMs)
    }

    /**
     * Any time earlier than the current local time in the moment's zone collapses to live instead
     * of being stored.
     */
    fun setInstantLocalTimeMs(localTimeMs: Long) {
        localTimeMsAnimator.end()
        val nowTime = TimeUtils.nowLocal(moment.getTimeZone())
        if (localTimeMs < nowTime) {
            moment.setLive()
            return
        }
        moment.setLocalTime(localTimeMs)
    }

    fun setInstantMoment(moment: MomentModel) {
        if (moment.isLive()) {
            this.moment.setLive()
            return
        }
        setInstantLocalTimeMs(moment.getLocalTime())
    }

    fun setTargetLocalTimeMs(localTimeMs: Long) {
        if (localTimeMsAnimator.isRunning) {
            localTimeMsAnimator.end()
        }
        // Integer division truncates, so a 59-minute gap gives 0 hours and is applied instantly.
        var timeZoneHoursToGo = (localTimeMs - moment.getLocalTime()) / 3600000L
        if (Math.abs(timeZoneHoursToGo) < 1) {
            if (!isLiveTransitionPending) {
                setInstantLocalTimeMs(localTimeMs)
            } else {
                // During a live transition, a gap under an hour finishes the transition at once
                // instead of setting the time.
                moment.setLive()
                isLiveTransitionPending = false
                onLiveTransitionStateChange.dispatch(null)
            }
            return
        }
        // Long jumps are cut to 12 hours of animation: a target 30 hours ahead first jumps
        // instantly to 12 hours before it, and one 20 hours behind first jumps to 12 hours after
        // it.
        if (Math.abs(timeZoneHoursToGo) > 12) {
            timeZoneHoursToGo = if (timeZoneHoursToGo < 0) -12 else 12
            setInstantLocalTimeMs(localTimeMs - timeZoneHoursToGo * 60 * 60 * 1000L)
        }
        localTimeMsAnimator.setLongValues(localTimeMs)
        localTimeMsAnimator.setDuration(350)
        localTimeMsAnimator.reset()
    }

    fun setTargetMoment(moment: MomentModel) {
        setTargetLocalTimeMs(moment.getLocalTime())
    }
}
