/*
 * A script that keeps a man seated on a bench and decides when he stands. onActivate reserves the
 * seat and sits him, after a 250-tick animation unless instant is set. onUpdate counts the timers
 * down by delta, and each timer is -1 while it is off. An expiring sit timer, a pointer event, or
 * a bench that stays unavailable for a random delay each calls resetPosition, which arms a short
 * stand-up timer; when that timer expires, the script finishes in the same update. onFinish
 * notifies the bench's seatListener and frees the seat.
 */
package app.seating

import app.random.RandomUtil.randomIntInRange
import app.random.RandomSource
import app.thunder.ContextDelta
import app.util.IntRange
import man.script.ManScript
import man.script.welriVex
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.PointerEvent

class SittingBehavior(private val bench: Bench, private val seat: Seat)
    : ManScript(checkNotNull(seat.man)) {

    private var standUpPending = false

    companion object {
        /**
         * retryRange times the wait on an unavailable bench, idleRange sets waveTimer (how long
         * the sit lasts), and waveRange sets each idleTimer period.
         */
        private val retryRange = IntRange(10000, 60000)
        private val idleRange = IntRange(10000, 60000)
        private val waveRange = IntRange(5000, 20000)
        private val fadeRange = IntRange(200, 200)
    }

    var instant = false
    private var sitTimer = -1L
    private var waveTimer = -1L
    private var retryTimer = -1L
    private var idleTimer = -1L
    private var standUpTimer = -1f

    override fun onFinish() {
        man.waiting = true
        man.getContext().onChange.remove(contextListener)
        if (!cancelled) {
            // The listener still sees seat.man set; releaseSeat, which needs it, runs afterwards.
            bench.seatListener?.onSeatAssigned(seat, man)
        }
        bench.releaseSeat(seat)
    }

    override fun onLocalEvent(e: PointerEvent) {
        resetPosition()
    }

    override fun onActivate() {
        seat.reserved = true
        man.getContext().onChange.add(contextListener)
        if (instant) {
            sitDown()
        } else {
            playSittingAnimation()
        }
        val welriVex = man.welriVex
        // Adds the man to welriVex only when it doesn't already contain him.
        if (!welriVex.containsMan(man)) welriVex.addActor(man)
    }

    override fun onUpdate(delta: Long) {
        if (sitTimer != -1L) {
            sitTimer -= delta
            if (sitTimer < 0) {
                sitTimer = -1L
                sitDown()
            }
        }
        if (waveTimer != -1L) {
            waveTimer -= delta
            if (waveTimer < 0) {
                waveTimer = -1L
                resetPosition()
            }
        }
        if (retryTimer != -1L) {
            retryTimer -= delta
            if (retryTimer < 0) {
                retryTimer = -1L
                resetPosition()
            }
        }
        if (standUpTimer != -1f) {
            standUpTimer -= delta
            if (standUpTimer < 0f) {
                standUpTimer = -1f
                requestStandUp()
            }
        }
        if (idleTimer != -1L) {
            idleTimer -= delta
            if (idleTimer < 0) {
                // Rearms from waveRange instead of stopping, so the animation is halted again each
                // period until resetPosition clears the timer.
                idleTimer = randomIntInRange(waveRange).toLong()
                stopMovement()
            }
        }
        // Checked last, so a stand-up timer that expired above finishes the script within the same
        // update.
        if (standUpPending) {
            standUpPending = false
            finish()
        }
    }

    private fun stopMovement() {
        with(man.bodyInstance) {
            // Leaves the body playing while movementLocked is set.
            if (!movementLocked) playing = false
        }
    }

    private fun requestStandUp() {
        standUpPending = true
    }

    private fun resetPosition() {
        if (idleTimer != -1L) idleTimer = -1L
        man.worldY = 0f
        with(man.bodyInstance) {
            selectArmature("Front")
        }
        standUpTimer = randomIntInRange(fadeRange).toFloat()
    }

    private fun sitDown() {
        man.waiting = false
        // Half the time the body animation keeps playing while he is seated.
        man.bodyInstance.playing = RandomSource.Default.nextFloat() < 0.5f
        man.worldX = seat.worldX
        man.worldY = checkNotNull(man.projector).toScreenX(bench.worldY, bench.worldZ)
        man.worldZ = bench.worldZ
        man.direction = 4
        waveTimer = randomIntInRange(idleRange).toLong()
        idleTimer = randomIntInRange(waveRange).toLong()
        updateRetryTimer()
    }

    private fun playSittingAnimation() {
        with(man.bodyInstance) {
            selectArmature("Front")
            requireArmature().animationState.setAnimation("default")
        }
        sitTimer = 250L
    }

    private val contextListener = ChangeListener<DeltaEvent> {
        val delta = (it as DeltaEvent).data as ContextDelta
        if (!delta.timeChanged && !delta.weatherChanged) {
            return@ChangeListener
        }
        updateRetryTimer()
    }

    private fun updateRetryTimer() {
        val available = bench.isAvailableForSeating()
        // Returns early when the state already matches, either available with no timer or
        // unavailable with one running; this keeps a running countdown from restarting.
        if (available == (retryTimer == -1L)) return
        if (!available) {
            retryTimer = randomIntInRange(retryRange).toLong()
        } else {
            retryTimer = -1L
        }
    }
}
