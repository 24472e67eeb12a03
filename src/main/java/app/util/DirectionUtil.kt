/*
 * Helpers over integer direction codes as getDirectionName spells them: 1 left, 2 right, 3 up, 4
 * down and 0 none. They cover mirroring, signs, axis and facing indexes, and names.
 */
package app.util

import java.util.Locale
import kotlin.random.Random

object DirectionUtil {

    @JvmStatic
    fun mirrorDirection(i: Int): Int {
        // Swaps left with right and up with down; any other code, 0 included, gives 0.
        return when (i) {
            1 -> 2
            2 -> 1
            3 -> 4
            4 -> 3
            else -> 0
        }
    }

    /** The side an actor heading in direction [i] comes in from: the other side. */
    fun getSpawnSide(i: Int): Int = mirrorDirection(i)

    fun getDefaultDirection(): Int {
        return if (Random.nextBoolean()) 1 else 2
    }

    @JvmStatic
    fun getSignOf(i: Int): Int {
        // -1 for left and up, +1 for everything else, including 0.
        return if (i == 1 || i == 3) -1 else 1
    }

    fun getAxisIndex(i: Int): Int {
        return when (i) {
            0 -> 1
            1 -> 2
            else -> throw IllegalStateException("Unexpected index")
        }
    }

    /**
     * Negative gives 1, positive 2 and zero (-0F too) 0; NaN throws.
     */
    fun signOf(f: Float): Int {
        if (f.isNaN()) throw IllegalStateException("sign is NaN")
        if (f < 0F) return 1
        else if (f > 0F) return 2
        else return 0
    }

    fun isHorizontal(i: Int): Boolean {
        return i == 1 || i == 2
    }

    fun isVertical(i: Int): Boolean {
        return i == 3 || i == 4
    }

    /**
     * Vertical counterpart of signOf: negative gives 3, positive 4 and zero 0; NaN fails the
     * check.
     */
    fun signToDirection(f: Float): Int {
        check(!f.isNaN())
        if (f < 0F) return 3
        else if (f > 0F) return 4
        else return 0
    }

    private val Int.facingIndex: Int
        get() = when (this) {
            1 -> 0
            2 -> 1
            3 -> 0
            4 -> 1
            else -> throw IllegalStateException("Unexpected direction")
        }

    fun toFacingIndex(i: Int): Int = i.facingIndex

    fun getDirectionName(i: Int): String {
        return when (i) {
            1 -> "LEFT"
            2 -> "RIGHT"
            3 -> "UP"
            4 -> "DOWN"
            else -> "UNDEFINED"
        }
    }

    fun getDirectionNameLower(i: Int): String {
        // Locale.ROOT keeps the result the same whatever the device locale.
        return getDirectionName(i).lowercase(Locale.ROOT)
    }
}
