package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A skin: its name and slots. Fields (numbered as FbArmature tells): name 0, slot 1.
 */
class FbSkin : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbSkin { __init(i, _bb); return this }
    val name: String get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else "" }
    fun slot(j: Int): FbSlot? { val o = __offset(6); return if (o != 0) FbSlot().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val slotLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
}
