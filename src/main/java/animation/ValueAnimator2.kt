/*
 * Animates one or more property holders on a target, built by ofFloat or ofLong from a list of
 * values. startWithDirection seeks, notifies start listeners and adds tick to the thread
 * controller's frame event. Each tick passes elapsed time to animateFrame, which handles repeats
 * and reversal. applyFraction then interpolates the fraction, and every holder computes and writes
 * its value to the target. A finishing frame removes tick and fires end listeners, while end
 * reports cancellation first. Holders are kept both as an array for frame updates and as a map
 * keyed by property name.
 */
package animation

import app.util.AdsState
import app.util.Clock
import rs.core.severe

class ValueAnimator2 private constructor(
	private var target: Any?, private val property : Property
) : Animator2() {

    companion object {
        private val DEFAULT_INTERPOLATOR: Interpolator2 = SineInOutInterpolator()

        fun ofFloat(target: Any,property: Property, vararg values: Float): ValueAnimator2 {
            val anim = ValueAnimator2(target,property)
            anim.setFloatValues(*values)
            return anim
        }

        fun ofLong(target: Any,property: Property, vararg values: Long): ValueAnimator2 {
            val anim = ValueAnimator2(target,property)
            anim.setLongValues(*values)
            return anim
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
	private var holders : Array<PropertyValuesHolder>? = null
    private var holdersByName: HashMap<String, PropertyValuesHolder>? = null
    private var pendingSeek=-1L
    private var duration: Long = 300
    // 1 = restart, 2 = reverse
    private val repeatMode = 1
    private var interpolator: Interpolator2 = DEFAULT_INTERPOLATOR
    private val looper=checkNotNull(Clock.threadController()).also { it.checkThread() }

    private fun tick(realtime: Any?) {
        if (animateFrame(Clock.now())) {
			finishAnimation()
        }
    }

    private fun finishAnimation() {
        val event=checkNotNull(looper.getFrameEvent())
        event.remove(::tick)
		playState = 0
		val listeners = listeners
		if (startedFlag && listeners!=null) {
			for(listener in ArrayList(listeners)) {
				listener.onAnimationEnd(this)
			}
		}
        startedFlag=false
        running=false
	}

    private fun startWithDirection(directionReverse: Boolean) {
		super.reset()
		if (isRunning) {
			severe("start while running")
		}
		this.reversing = directionReverse
		this.iteration = 0
		playState = 0
        running=true
        started=false
        if (startDelay == 0L) {
            // seek leaves the play time in pendingSeek; setting playState back to 0 makes the next
            // animateFrame rebase startTime on it instead of on the current frame.
            seek(playTime)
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
        // The superclass end runs before this class reports cancel and end to its own listeners.
        super.end()
        if (playState!=0) {
            val listeners = listeners
            if (startedFlag && listeners!=null) {
                for (listener in ArrayList(listeners)) {
                    listener.onAnimationCancel(this)
                }
            }
        }
        // finishAnimation runs when a frame has run, a seek is pending or start listeners were
        // notified, so calling end on a stopped animation does nothing more here.
        if(playState!=0 || startedFlag){
			finishAnimation()
		}
    }

	override fun reset() {
		startWithDirection(false)
	}

	fun applyFraction(fractionMain: Float) {
		val interpolatedFraction = interpolator.getInterpolation(fractionMain)
        this.fraction = interpolatedFraction.toFloat()
        val fraction=this.fraction
        val holders=checkNotNull(this.holders)
        // Every holder gets the same interpolated fraction, and each writes its value to the
        // target before the next one is computed.
        for (holder in holders) {
			holder.calculateValue(fraction)
			holder.setAnimatedValue(target)
		}
	}

    fun animateFrame(currentTime: Long): Boolean {
        if (playState == 0) {
			playState = 1
			// A pending seek offsets the start: seeking to 120 ms and then ticking at clock 1000
			// sets startTime to 880, so that frame lands at 120 ms.
			if (pendingSeek < 0) {
                startTime = currentTime
            } else {
                startTime = currentTime - pendingSeek
                pendingSeek = -1
            }
        }

        val running = playState == 1 || playState == 2
        if (!running) {
            return false
        }

        val duration = duration
        // With duration 300 ms and 600 ms elapsed, the fraction is 2.0. If repeats remain,
        // iteration rises by 2, the fraction wraps to 0.0 and startTime advances by only one
        // duration.
        var fraction = if (duration > 0L) {
            (currentTime - startTime).toFloat() / duration
        }
        else {
            1f // The duration is 0, so the animation is immediately complete.
        }

        var finished =fraction >= 1f

        if (finished) {
            // A repeatCount of -1 repeats forever. Repeat listeners are called by index on the
            // live list, unlike the start, end and cancel loops, which copy it.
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
				startTime += duration
                finished = false
			}
			else {
                // The final frame is clamped, so overshooting time still passes 1, or 0 when
                // reversing, to applyFraction.
                fraction = fraction.coerceAtMost(1f)
                finished = true
            }
		}

		applyFraction(if (reversing) 1f-fraction else fraction)
		
		return finished
    }

    val playTime: Long
        get() = if (valuesInvalid && playState != 0) {
                    Clock.now() - startTime
                }
                else {
                    0L
    	        }

    fun setupValues() {
		// Binds each holder's setters to the target and resets the holder; the target must not be
		// null at this point.
		if (!valuesInvalid) {
            val holders = checkNotNull(this.holders)
            for (i in holders.indices) {
				val holder = holders[i]
				holder.setupSetters(checkNotNull(target))
                holders[i].reset()
			}
		}
    }

    open val isRunning: Boolean
        get() = playState == 1 || startedFlag

    fun seek(playTime: Long) {
		setupValues()

        val currentTime=Clock.now()

		if (playState!=1) {
            pendingSeek=playTime
            playState=2
        }

        startTime=currentTime-playTime

        animateFrame(currentTime)
    }

    open fun setDuration(duration: Long) {
        require(duration >= 0) { "Animators cannot have negative duration: $duration" }
        this.duration = duration
    }

    fun setFloatValues(vararg values: Float) {
        if(AdsState.bannerShown) {
            looper.checkThread()
        }
        // While AdsState.bannerShown is set, passing more than one value throws, and the message
        // names the first value and the target.
        if (AdsState.bannerShown && values.size>1) {
            throw RuntimeException("values > 1, values[0]="+values[0]+", object="+target)
        }
        if (values.isEmpty()) {
            return
        }
        // Only the first holder is updated; any further holders keep their values.
        if (holders!=null && holders!!.isNotEmpty()) {
            val valuesHolder = holders!![0]
            valuesHolder.setFloatValues(*values)
        }
        else {
            setValues(PropertyValuesHolder.ofFloat(property,*values))
        }
        valuesInvalid = false
    }

    open fun setInterpolator(value: Interpolator2?) {
        interpolator = value ?: LinearInterpolator2()
    }

    fun setLongValues(vararg values: Long) {
        if (values.isEmpty()) {
            return
        }
        if (holders!=null && holders!!.isNotEmpty()) {
            val valuesHolder = holders!![0]
            valuesHolder.setLongValues(*values)
        }
        else {
            setValues(PropertyValuesHolder.ofLong(property,*values))
        }
        valuesInvalid = false
    }

    /**
     * Replaces all holders. Two holders with the same property name both stay in the array, but
     * the map keeps only the later one; a holder without a name throws IllegalStateException.
     */
    fun setValues(vararg values: PropertyValuesHolder) {
        val numValues = values.size
        holders = arrayOf(*values)
        val map = HashMap<String, PropertyValuesHolder>(numValues)
        for (i in 0 until numValues) {
            val valuesHolder = values[i]
            map[checkNotNull(valuesHolder.getPropertyName())] = valuesHolder
        }
        holdersByName = map
        valuesInvalid = false
    }
}
