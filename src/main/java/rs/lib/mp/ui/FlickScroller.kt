/*
 * Turns pointer drags into a decaying scroll motion. startTracking opens a sample list, and
 * trackMove appends samples holding the along-axis position change and the elapsed time since the
 * previous sample. startInertia averages the recent samples into a capped velocity and starts a 16
 * ms timer. On each tick the scroller emits one InertiaEvent per elapsed 60 Hz frame while
 * velocity shrinks by 5% per frame, and it stops once velocity drops below the threshold. Vertical
 * orientation swaps the axes so x is always the scrolling axis.
 */
package rs.lib.mp.ui

import config.FeatureFlags
import app.geometry.Vec2
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.PointerEvent
import app.util.Clock
import app.time.Timer
import kotlin.math.abs
import kotlin.math.roundToInt

class FlickScroller {
    /**
     * Null until startTracking runs; until then trackMove ignores moves and startInertia returns
     * at once.
     */
    private var samples: ArrayList<InertiaSample>? = null
    private var velocity: Float = 0.toFloat()
    val inertiaEvent = EventDispatcher<InertiaEvent>()
    private var horizontal = true
    private val timer = Timer(16L)
    private val stopThreshold = .0001f
    private val maxVelocity = .1f
    private var lastTime = -1L
    /**
     * 1 selects vertical; any other value, including null, keeps horizontal.
     */
    private var orientation: Int? = 2 // 2: horizontal

    init {
        this.timer.onTick.add(::applyInertia)
    }

    private fun applyInertia(timer: Timer) {
        val now = Clock.now()

        val dt = now - lastTime
        // startInertia resets lastTime, so the first tick measures from the moment inertia began.
        lastTime = now

        val frameMs = (1000 / 60f)
        // E.g. dt 33 gives 33 / 16.67 ≈ 1.98, so 2 steps. A dt under about 8.3 gives 0 steps and
        // no event that tick.
        val steps = (dt / frameMs).roundToInt()
        for (i in 0..steps - 1) {
            // The step is computed before decay, so the first event uses the full starting
            // velocity.
            val step = velocity * FeatureFlags.getScale() * frameMs
            velocity *= .95f

            if (abs(velocity) < stopThreshold) {
                // Stops without dispatching the step just computed.
                this.timer.stop()
                return
            }

            val e = InertiaEvent(step)
            this.inertiaEvent.dispatch(e)
        }
    }

    fun attachTimer() {
        // After this call, startInertia still starts the timer but no tick applies inertia.
        this.timer.onTick.remove(::applyInertia)
        this.timer.stop()
    }

    fun calculateVelocity(): Float {
        val now = Clock.now()

        val samplesList = this.samples ?: throw IllegalStateException("Required value was null.")
        // Drops samples from the front that are at least 150 old. The list is in time order
        // because trackMove only appends.
        while (true) {
            val cnt = samplesList.size
            if (cnt == 0) {
                break
            }
            val s = samplesList[0]
            val timePassed = now - s.time
            if (timePassed < 150) {
                break
            }
            samplesList.removeAt(0)
        }

        if (samplesList.size == 0) {
            return 0f
        }

        val cnt = samplesList.size
        var sumX = 0L
        var sumY = 0L
        for (i in 0..cnt - 1) {
            val s = samplesList[i]
            // Each delta is truncated, e.g. 3.7 counts as 3.
            sumX += s.velocityX.toLong()
            sumY += s.velocityY.toLong()
        }

        // Needs at least 20 of total elapsed time across the kept samples, so very short drags
        // give no flick. The first sample always contributes 0.
        if (sumY < 20) {
            return 0f
        }

        // average velocity
        return (sumX.toFloat() / FeatureFlags.getScale()) / sumY
    }

    fun setOrientation(value: Int?) {
        if (this.orientation == value) {
            return
        }
        this.orientation = value
        this.horizontal = value == null || value != 1
    }

    fun startInertia() {
        if (this.samples == null) {
            return
        }

        // This call also prunes old samples from the list.
        this.velocity = this.calculateVelocity()
        // Both directions are capped at maxVelocity.
        if (this.velocity > this.maxVelocity) {
            this.velocity = this.maxVelocity
        } else if (this.velocity < -this.maxVelocity) {
            this.velocity = -this.maxVelocity
        }
        this.lastTime = Clock.now()
        this.timer.start()
        return
    }

    fun stopInertia() {
        this.velocity = 0f
        this.timer.stop()
    }

    fun startTracking(event1: PointerEvent) {
        // For vertical scrolling the coordinates swap, so point.x holds the y position.
        val point = Vec2(if (this.horizontal) event1.x else event1.y, if (this.horizontal) event1.y else event1.x)
        val now = Clock.now()
        val s = ArrayList<InertiaSample>();
        s.add(InertiaSample(now, point))
        this.samples = s
    }

    fun onTouchEnd() {

    }

    fun trackMove(e: PointerEvent) {
        val list = this.samples ?: return
        val now = Clock.now()
        val point = Vec2(if (this.horizontal) e.x else e.y, if (this.horizontal) e.y else e.x)

        val s = InertiaSample(now, point)
        val last = list[list.size -1]
        // velocityX stores the position change and velocityY the elapsed time, both measured
        // against the previous sample.
        s.velocityX = point.x - last.point.x
        s.velocityY = (now - last.time).toFloat()
        list.add(s);
    }

    fun onTouchCancel() {

    }

    /**
     * velocity carries the per-frame step distance computed in applyInertia.
     */
    class InertiaEvent constructor(val velocity: Float) : Event("inertia") {
    }
}
