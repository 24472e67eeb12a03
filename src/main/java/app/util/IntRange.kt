package app.util

/**
 * Range of whole numbers from [min] to [max], both included.
 */
class IntRange(var min: Int, var max: Int)
