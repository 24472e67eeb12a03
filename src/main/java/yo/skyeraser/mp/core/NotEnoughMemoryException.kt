package yo.skyeraser.mp.core

/**
 * A photo that can't be read into the memory left, even sampled down.
 */
class NotEnoughMemoryException(message: String) : Exception(message)
