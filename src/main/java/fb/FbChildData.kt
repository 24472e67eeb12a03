/*
 * Reads one node of a FlatBuffers buffer in place, without copying. wrap points the table at a
 * position in a shared ByteBuffer, and each accessor looks its field up through the vtable and
 * decodes it only when called. region, getRegion and getChild return new wrappers over the same
 * buffer, so that buffer must stay unchanged while any of them is in use.
 */
package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One node of a display tree file (FlatBuffers table), values as text like FbRegion's: name 0,
 * type 1, x 2, y 3, pivotX 4, pivotY 5, alpha 6, rotation 7, visible 8, region 9 (table),
 * regions 10 and children 11 (vectors of tables).
 */
class FbChildData : Table() {
    fun wrap(i: Int, byteBuffer: ByteBuffer): FbChildData {
        __reset(i, byteBuffer)
        return this
    }

    private fun field(slot: Int): String? {
        // Vtable entries follow its two 16-bit header fields, so slot n sits at byte 4 + 2n (slot
        // 3 at 10). A 0 means the field is absent, which gives null.
        val o = __offset(4 + slot * 2)
        return if (o != 0) __string(o + bb_pos) else null
    }

    private fun length(slot: Int): Int {
        val o = __offset(4 + slot * 2)
        return if (o != 0) __vector_len(o) else 0
    }

    /**
     * Each vector entry is a 4-byte offset, so entry i is at i * 4; __indirect follows it to the
     * table.
     */
    private fun element(slot: Int, i: Int): Int = __indirect(__vector(__offset(4 + slot * 2)) + i * 4)

    fun name(): String? = field(0)
    fun type(): String? = field(1)
    fun x(): String? = field(2)
    fun y(): String? = field(3)
    fun pivotX(): String? = field(4)
    fun pivotY(): String? = field(5)
    fun alpha(): String? = field(6)
    fun rotation(): String? = field(7)
    fun visible(): String? = field(8)

    fun region(): FbRegion? {
        // 22 is slot 9 (4 + 9 * 2), the region table.
        val o = __offset(22)
        return if (o != 0) FbRegion().wrap(__indirect(o + bb_pos), bb) else null
    }

    fun regionCount(): Int = length(10)
    fun getRegion(i: Int): FbRegion = FbRegion().wrap(element(10, i), bb)
    fun childCount(): Int = length(11)
    fun getChild(i: Int): FbChildData = FbChildData().wrap(element(11, i), bb)

    companion object {
        fun getRootAsFbChildData(byteBuffer: ByteBuffer): FbChildData {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            // The root table's offset is stored at the buffer's current position and is relative
            // to it.
            return FbChildData().wrap(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer)
        }
    }
}
