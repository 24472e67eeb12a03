/*
 * Checks the random helpers: equal seeds give equal sequences, the shared source's floats stay in
 * [0, 1), weighted picks follow their weights, and the picker never repeats either of its last two
 * picks.
 */
package app.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RandomSourceTest {
    @Test
    fun aSeededSourceRepeatsItsSequence() {
        val a = SeededRandom(2)
        val b = SeededRandom(2)
        val first = List(5) { a.nextInt(100) }
        assertEquals(first, List(5) { b.nextInt(100) })
        val f = RandomSource.nextFloat()
        assertTrue(f >= 0f && f < 1f)
    }

    @Test
    fun actionSequencePicksByWeight() {
        val seq = ActionSequence(0f to "never", 1f to "a", 3f to "b")
        var b = 0
        repeat(4000) {
            val v = seq.pick()
            assertTrue(v != "never")
            if (v == "b") b++
        }
        // Weights 0, 1 and 3 give b three quarters of 4000 picks, about 3000, and the range allows
        // 300 either way.
        assertTrue(b in 2700..3300)
    }

    @Test
    fun randomPickerAvoidsItsLastPicks() {
        val picker = RandomPicker(2)
        var previous = listOf(-1, -1)
        repeat(50) {
            val i = picker.next(5)
            assertTrue(i in 0..4 && i !in previous)
            previous = listOf(previous[1], i)
        }
    }
}
