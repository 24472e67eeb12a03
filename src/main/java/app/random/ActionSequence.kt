package app.random

/**
 * Picks one of its values at random, each with a chance in proportion to its weight (the pair's
 * first); the weights need not add up to 1.
 */
class ActionSequence<T>(vararg pairs: Pair<Float, T>) {
    private val pairs = pairs.toList()

    fun pick(): T {
        var total = 0f
        for (pair in pairs) total += pair.first
        var value = RandomSource.nextFloat() * total
        for (pair in pairs) {
            value -= pair.first
            if (value < 0f) return pair.second
        }
        return pairs.last().second
    }

    companion object {
        /** The weighted values given as an array (Butterfly's skins). */
        operator fun <T> invoke(pairs: Array<Pair<Float, T>>): ActionSequence<T> = ActionSequence(*pairs)
    }
}
