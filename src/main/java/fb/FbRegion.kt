package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One region of an atlas file (FlatBuffers table): its name, its rectangle in the texture and the
 * padding, as text; fields 0 to 6.
 */
class FbRegion : Table() {
    fun wrap(i: Int, byteBuffer: ByteBuffer): FbRegion {
        __reset(i, byteBuffer)
        return this
    }

    private fun field(slot: Int): String? {
        val o = __offset(4 + slot * 2)
        return if (o != 0) __string(o + bb_pos) else null
    }

    fun name(): String = field(0) ?: ""
    fun x(): String = field(1) ?: "0"
    fun y(): String = field(2) ?: "0"
    fun width(): String = field(3) ?: "0"
    fun height(): String = field(4) ?: "0"
    fun padTop(): String? = field(5)
    fun padBottom(): String? = field(6)
}
