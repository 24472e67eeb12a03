package app.random

import kotlin.random.Random

/**
 * Random source that gives the same sequence for the same seed.
 */
class SeededRandom(seed: Int) : RandomSource(Random(seed))
