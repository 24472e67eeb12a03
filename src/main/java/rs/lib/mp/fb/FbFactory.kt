package rs.lib.mp.fb

import java.nio.ByteBuffer

/** Reads the root table of one kind of FlatBuffers file. */
fun interface FbFactory {
    fun create(byteBuffer: ByteBuffer): MpFbObject
}
