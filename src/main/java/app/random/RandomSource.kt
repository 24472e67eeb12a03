package app.random

import kotlin.random.Random

/**
 * Source of random numbers. The companion object is the app's shared source; a seeded source
 * (see [SeededRandom]) repeats its sequence for the same seed.
 */
open class RandomSource(private val random: Random) : Random() {
    override fun nextBits(bitCount: Int): Int = random.nextBits(bitCount)

    companion object Default : RandomSource(Random.Default)
}
