/*
 * Counts started and resumed activities from lifecycle callbacks and folds the two counters into
 * one of three states. Each start, resume, pause or stop adjusts a counter and calls updateState,
 * which writes the public state field and dispatches stateEvent only when the state changed. Two
 * inconsistent callbacks are reported through AdsState and the counters are corrected before the
 * state is recomputed.
 */
package app.background

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import app.util.AdsState
import rs.core.event.EventDispatcher2

class ActivityLifecycleTracker  : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0
    private var resumedCount = 0
    @JvmField
    var state = STATE_BACKGROUND
    val stateEvent = EventDispatcher2()

    /**
     * Both counters zero gives STATE_BACKGROUND, any resumed activity gives STATE_LANDSCAPE, and
     * started without resumed gives STATE_VISIBLE. Example: one activity started, then resumed
     * goes background, visible, landscape; pausing and stopping it walks back to background.
     */
    private fun computeState(): Int {
        if (startedCount == 0 && resumedCount == 0) return STATE_BACKGROUND
        if (resumedCount > 0) {
            if (startedCount == 0) throw IllegalStateException("started=$startedCount and resumed=$resumedCount")
            return STATE_LANDSCAPE
        }
        if (startedCount <= 0) throw IllegalStateException("started=$startedCount, resumed=$resumedCount")
        return STATE_VISIBLE
    }

    private fun log(message: String) {
        Log.d("ActivityLifecycle", message)
    }

    /**
     * Negative counters throw before a state is computed; the field is written before dispatch so
     * handlers read the new value.
     */
    private fun updateState() {
        if (resumedCount < 0) throw RuntimeException("resumed < 0")
        if (startedCount < 0) throw RuntimeException("started < 0")
        val state = computeState()
        if (state == this.state) return
        this.state = state
        log("change, this.state=${getStateName(state)}")
        stateEvent.dispatch()
    }

    fun getStateName(state: Int): String {
        when (state) {
            STATE_VISIBLE -> return "visible"
            STATE_LANDSCAPE -> return "landscape/foreground"
            STATE_BACKGROUND -> return "background"
            else -> {
                throw IllegalStateException("Unexpected state=$state")
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * A pause with no resumed activity is reported and the counter stays at zero instead of going
     * negative.
     */
    override fun onActivityPaused(activity: Activity) {
        log("paused, Activity=$activity")
        if (resumedCount == 0) {
            AdsState.analyticsAssert2("paused(), myResumed=0, model=" + android.os.Build.MODEL + ", manufacturer=" + android.os.Build.MANUFACTURER + ", A" + android.os.Build.VERSION.RELEASE)
        } else {
            resumedCount--
        }
        updateState()
    }

    override fun onActivityResumed(activity: Activity) {
        log("resumed, Activity=$activity")
        resumedCount++
        updateState()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        updateState()
        log("started, Activity=$activity")
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        log("stopped, Activity=$activity")
        // When the last started activity stops while resumed is still above zero, resumed is reset
        // to 0 so computeState returns STATE_BACKGROUND instead of throwing.
        if (startedCount == 0 && resumedCount > 0) {
            AdsState.analyticsAssertWithLabel("stopped(), started=0, resumed>0", "started=0 and resumed=$resumedCount" + ", model=" + android.os.Build.MODEL + ", manufacturer=" + android.os.Build.MANUFACTURER + ", A" + android.os.Build.VERSION.RELEASE)
            resumedCount = 0
        }
        updateState()
    }

    companion object {
        @JvmField
        var STATE_BACKGROUND = 3
        private var STATE_VISIBLE = 2
        private var STATE_LANDSCAPE = 1
    }
}
