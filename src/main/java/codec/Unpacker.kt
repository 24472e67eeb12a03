package codec

/**
 * The tile bytes' decoding where the map applies transparency to tiles. No packed format is
 * shown anywhere (the server's tiles are images), so the bytes pass on as they came.
 */
object Unpacker {
    fun decode(data: ByteArray): ByteArray = data
}
