/*
 * Drives a single property of one target object over time from frame callbacks. Starting resets
 * state, seeks to the current play time, fires start listeners and registers tick with the thread
 * controller's frame event. Each tick turns elapsed clock time into a fraction, handles repeats
 * and interpolates it, and the one values holder then writes the result to the target. When a
 * frame reports completion, the animator removes tick and notifies end listeners. playState,
 * startTime and pendingSeek are shared by seek, animateFrame and tick, so a seek leaves
 * pendingSeek for the next frame to pick up.
 */
package animation

import app.util.AdsState
import app.util.Clock
import rs.core.severe

class SingleValueAnimator private constructor(
	private var target: Any?, private val property : Property
) : Animator2() {

    companion object {
        /**
         * One instance is shared by all animators; setInterpolator(null) falls back to a linear
         * interpolator rather than this one.
         */
        private val DEFAULT_INTERPOLATOR: Interpolator2 = SineInOutInterpolator()

        fun of(target: Any,property: Property): SingleValueAnimator {
            return SingleValueAnimator(target,property)
        }
    }

    private var startTime = 0L
    private var reversing = false
    private var iteration = 0
    private var fraction = 0f
    private var started=false
    // 0 = stopped, 1 = running, 2 = seeked
    private var playState = 0
    private var startedFlag=false
    private var running=false
    private var valuesInvalid = false
    private var startDelay = 0L
    private var repeatCount = 0
    private var holder :SinglePropertyValuesHolder? = null
    private var pendingSeek = -1L
    private var duration: Long = 300
    // 1 = restart, 2 = reverse
    private val repeatMode = 1
    private var interpolator: Interpolator2 = DEFAULT_INTERPOLATOR
    /**
     * Construction fails with IllegalStateException when Clock has no thread controller, and it
     * runs checkThread before any other use.
     */
    private val looper=checkNotNull(Clock.threadController()).also { it.checkThread() }

    fun tick(realtime: Any?) {
        if (animateFrame(Clock.now())) {
            finishAnimation()
        }
    }

    private fun finishAnimation() {
        val event=checkNotNull(looper.getFrameEvent())
        // Removal relies on bound references to the same member of the same instance comparing
        // equal to the one added in start.
        event.remove(::tick)
        playState = 0
        val listeners = listeners
        if (startedFlag && listeners!=null) {
            // Listeners are iterated over a copy so a callback can add or remove listeners without
            // disturbing the loop.
            for(listener in ArrayList(listeners)) {
                listener.onAnimationEnd(this)
            }
        }
        startedFlag=false
        running=false
    }

    private fun start(directionReverse: Boolean) {
        if (isRunning) {
            severe("start while running")
        }
        this.reversing = directionReverse
        this.iteration = 0
        playState = 0
        running=true
        started=false
        // With no start delay, seek stores the play time in pendingSeek. Resetting playState to 0
        // makes the first tick rebase startTime on it: a play time of 100 ms puts startTime 100 ms
        // before that frame.
        if (startDelay == 0L) {
            seek(getPlayTime())
            playState = 0
            startedFlag = true
            val listeners = listeners
            if (listeners!=null) {
                for(listener in ArrayList(listeners)) {
                    listener.onAnimationStart(this)
                }
            }
        }
        val event=checkNotNull(looper.getFrameEvent())
        event.add(::tick)
    }

    override fun end() {
        // Cancel is reported only when a frame has run or a seek is pending, and it comes before
        // the end callbacks fired by finishAnimation.
        if (playState!=0) {
            val listeners = listeners
            if (startedFlag && listeners!=null) {
                for (listener in ArrayList(listeners)) {
                    listener.onAnimationCancel(this)
                }
            }
        }
        if(playState!=0 || startedFlag) {
            finishAnimation()
        }
    }

    override fun reset() {
        start(false)
    }

    fun applyFraction(fractionMain: Float) {
        val interpolatedFraction = interpolator.getInterpolation(fractionMain)
        this.fraction = interpolatedFraction
        val fraction=this.fraction
        val holder=checkNotNull(this.holder)
        holder.calculateValue(fraction)
        holder.setAnimatedValue(target)
    }

    fun animateFrame(currentTime: Long): Boolean {
        if (playState == 0) {
            playState = 1
            if (pendingSeek < 0) {
                startTime = currentTime
            } else {
                startTime = currentTime - pendingSeek
                pendingSeek = -1
            }
        }
        val running = playState == 1 || playState == 2
        if(!running){
            return false
        }
        // Example: duration 300 and 450 ms elapsed give 1.5. With repeatCount 2 and iteration 0,
        // iteration becomes 1, the fraction becomes 0.5 and startTime moves on by 300. A
        // repeatCount of -1 repeats without end.
        var fraction = if (getDuration() > 0) {
            (currentTime - startTime).toFloat() / getDuration()
        }
        else {
            1f // The duration is 0, so the animation is immediately complete.
        }
        var finished = fraction >= 1f
        if (finished) {
            if (iteration < repeatCount || repeatCount == -1) {
                val listeners = listeners
                if (listeners!=null) {
                    for (i in 0 until listeners.size) {
                        listeners[i].onAnimationRepeat(this)
                    }
                }
                if (repeatMode == 2) {
                    reversing = !reversing
                }
                iteration += fraction.toInt()
                fraction %= 1f
                startTime += getDuration()
                finished = false
            }
            else {
                fraction = fraction.coerceAtMost(1f)
            }
        }
        // Reversed playback mirrors the fraction, so 0.3 is applied as 0.7.
        applyFraction(if (reversing) 1f-fraction else fraction)
        return finished
    }

    fun getPlayTime(): Long =
            if (valuesInvalid && playState != 0) {
                Clock.now() - startTime
            }
            else {
                0L
            }

    open fun getDuration(): Long = duration

    fun setupValue() {
        if (!valuesInvalid) {
            val h=checkNotNull(holder)
            h.setupSetters(checkNotNull(target))
            h.reset()
        }
    }

    open val isRunning: Boolean
        get() = playState == 1 || startedFlag

    fun seek(playTime: Long) {
        setupValue()

        val currentTime=Clock.now()

        if (playState!=1) {
            pendingSeek=playTime
            playState=2
        }

        // startTime is set even when playState is 1, so a seek on a running animation shifts its
        // timeline at once.
        startTime=currentTime-playTime

        animateFrame(currentTime)
    }

    open fun setDuration(duration: Long) {
        require(duration >= 0) { "Animators cannot have negative duration: $duration" }
        this.duration = duration
    }

    fun setFloatValue(value: Float) {
        if(AdsState.bannerShown) {
            looper.checkThread()
        }
        val holder=this.holder
        if (holder!=null) {
            holder.setFloatValue(value)
        }
        else {
            setHolder(SinglePropertyValuesHolder.of(property,value))
        }
        valuesInvalid = false
    }

    open fun setInterpolator(value: Interpolator2?) {
        interpolator = value ?: LinearInterpolator2()
    }

    fun setHolder(holder: SinglePropertyValuesHolder?) {
        this.holder = holder
        valuesInvalid = false
    }
}
