package rs.core.net

/**
 * Turns the bytes that a download received into its result.
 */
abstract class DataProcessor {
    abstract fun process(data: ByteArray)
}
