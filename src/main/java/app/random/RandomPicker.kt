package app.random

/**
 * Picks random indices that repeat none of the last [memory] picks, where the count allows.
 */
class RandomPicker(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    /** An index from 0 until [count]. */
    fun next(count: Int): Int {
        val free = (0 until count).filter { it !in recent }
        val index = if (free.isEmpty()) RandomSource.nextInt(count) else free[RandomSource.nextInt(free.size)]
        recent.addLast(index)
        while (recent.size > minOf(memory, count - 1).coerceAtLeast(0)) recent.removeFirst()
        return index
    }
}
