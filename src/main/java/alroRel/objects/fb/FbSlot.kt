package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A skin's slot: its display, name and parent bone's name. Fields (numbered as FbArmature tells):
 * display 0, name 1, parent 2.
 */
class FbSlot : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbSlot { __init(i, _bb); return this }
    val display: FbDisplay? get() { val o = __offset(4); return if (o != 0) FbDisplay().__assign(__indirect(o + bb_pos), bb) else null }
    val name: String get() { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else "" }
    val parent: String get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else "" }
}
