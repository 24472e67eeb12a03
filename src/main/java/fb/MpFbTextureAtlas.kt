/*
 * Reads an atlas description from a FlatBuffers buffer as AtlasData. regionCount reads the length
 * of the vector in slot 0 (vtable byte 4), and regionAt wraps its i-th entry as a new FbRegion
 * over the same buffer.
 */
package fb

import atlas.AtlasData
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An atlas description file (FlatBuffers): field 0 is the vector of its regions. */
class MpFbTextureAtlas : Table(), AtlasData {
    fun wrap(i: Int, byteBuffer: ByteBuffer): MpFbTextureAtlas {
        __reset(i, byteBuffer)
        return this
    }

    override fun regionCount(): Int {
        val o = __offset(4)
        return if (o != 0) __vector_len(o) else 0
    }

    override fun regionAt(i: Int): FbRegion {
        val o = __offset(4)
        return FbRegion().wrap(__indirect(__vector(o) + i * 4), bb)
    }

    companion object {
        fun getRootAsMpFbTextureAtlas(byteBuffer: ByteBuffer): MpFbTextureAtlas {
            // This changes the caller's buffer to little-endian order, and it stays that way after
            // the call.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            return MpFbTextureAtlas().wrap(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer)
        }
    }
}
