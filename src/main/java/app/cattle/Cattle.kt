/*
 * Animal whose head and tail run as separate scripts alongside its body. The head script exists
 * from construction, while onReady builds a new tail script from the subclass's tailAnimations.
 * Both share the animal's ticker once it is added, and dispose cancels both. Head posture is
 * tracked here so head commands can skip redundant lifts.
 */
package app.cattle

import animal.Animal
import app.arena.Arena
import kotlin.random.Random

abstract class Cattle(arena: Arena) : Animal(arena) {
    private var headLowered = false

    abstract val tailAnimations: Array<String>

    val head = HeadCattle().also { it.setActor(this) }

    val isNotWinter: Boolean
        get() = getContext().season.id != "winter"

    val isHeadLowered: Boolean
        get() = headLowered

    /**
     * The head track plays only on a real change, so repeated calls do not restart it. Lowered
     * plays the start track; raised plays the end track.
     */
    fun setHeadLowered(value: Boolean) {
        if (headLowered != value) {
            headLowered = value
            playTrack(
                HEAD_TRACK_INDEX,
                when {
                    value -> GRAZE_HEAD_TRACKS_START
                    else -> GRAZE_HEAD_TRACKS_END
                }
                )
        }
    }

    /**
     * Actor and ticker are bound only when a different tail is assigned; assigning null just
     * clears it.
     */
    var tail: TailCattle? = null
        set(value) {
            if (field != value) {
                field = value
                value?.setActor(this)
                value?.ticker = ticker
            }
        }

    /**
     * Cancelling before starting lets a repeated onReady restart the head and replace any old
     * tail.
     */
    override fun onReady() {
        super.onReady()
        head.cancel()
        head.start()
        tail?.cancel()
        tail = TailCattle().also { it.animTracksTail = tailAnimations }
        tail?.start()
    }

    companion object {
        /**
         * LongRange is inclusive, so both 0 and 60000 ms are possible.
         */
        fun nextRandomDelay() = LongRange(0L, 60000L).random(Random)

        private val HEAD_TRACK_INDEX = 1
        private val GRAZE_HEAD_TRACKS_END = "graze/tracks/head/end"
        private val GRAZE_HEAD_TRACKS_START = "graze/tracks/head/start"
    }

    override fun doAdded() {
        super.doAdded()
        head.ticker = ticker
        tail?.ticker = ticker
    }

    override fun dispose() {
        tail?.cancel()
        tail = null
        head.cancel()
        super.dispose()
    }

    @get:JvmName("isCattleAnimating") // ArenaActor's isAnimating() has the same JVM name
    val isAnimating: Boolean
        get() = isBelowGround
}
