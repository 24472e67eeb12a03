/*
 * Strikes an hour on the controller's frame clock. onStart either plays a melody and waits
 * melodyLength, or strikes once at once. A per-frame listener then counts down chimeInterval
 * between strikes until hour12 strikes are done, then calls finish. The listener is added in
 * onStart and removed in onStop.
 */
package app.chimes

import rs.core.event.ChangeListener
import script2.Script

class HourChimePlayer(private val host: ChimesController) : Script() {
    var melody: String? = null
    var melodyLength = 0f
    private var melodyTimeLeft = 0f
    private var chimeTimeLeft = 0f
    private var chimeCount = 0
    var hour12 = 1

    var chimeInterval = 3000f
        private set

    private val listener = object : ChangeListener<Long> {
        override fun onEvent(deltaMs: Long) {
            var dt = host.clock.delta.toFloat()
            // Zero in both countdowns means idle; melodyTimeLeft is set to exactly 0 when it runs
            // out.
            if (melodyTimeLeft == 0f) {
                if (chimeTimeLeft == 0f) {
                    return
                }
                chimeTimeLeft -= dt
                if (chimeTimeLeft > 0f) {
                    return
                }
                chimeCount++
                chimeTimeLeft = chimeInterval
                // Example with hour12 3 and no melody: strikes come at 0, 3000 and 6000 ms, and at
                // 9000 the count reaches 4, so the sequence finishes.
                if (chimeCount > hour12) {
                    chimeTimeLeft = 0f
                    finish()
                    return
                }
                host.playSound("chimes_1_hour")
                return
            }
            melodyTimeLeft -= dt
            if (melodyTimeLeft > 0f) {
                return
            }
            // After a melody chimeCount is still 0, so the first strike comes one interval after
            // the melody ends.
            melodyTimeLeft = 0f
            chimeTimeLeft = chimeInterval
        }
    }

    override fun onStop() {
        host.clock.onTick.remove(listener)
    }

    override fun onStart() {
        val melody1 = melody
        if (melody1 != null) {
            melodyTimeLeft = melodyLength
            host.playSound(melody1)
        } else {
            chimeTimeLeft = chimeInterval
            chimeCount += 1
            host.playSound("chimes_1_hour")
        }
        host.clock.onTick.add(listener)
    }

    companion object
}
