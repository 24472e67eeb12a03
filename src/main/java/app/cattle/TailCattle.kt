/*
 * Tail script that loops random tail animations on track 2 until stopped.
 */
package app.cattle

import app.physics2.PlayAnimationCommand
import app.random.RandomUtil

class TailCattle : BaseCattle("tail_cattle") {
    lateinit var animTracksTail: Array<String>

    init {
        isAutoStart = false
    }

    override fun think() {
        when {
            // Once a stop is requested, it finishes instead of queueing another swing.
            stopping -> {
                finish()
                return
            }
        }

        val track = RandomUtil.pickRequired(animTracksTail)

        add(PlayAnimationCommand(2, track))
    }
}
