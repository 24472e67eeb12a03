package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A slot's display: its name, transform and type. Fields (numbered as FbArmature tells): name 0,
 * transform 1, type 2.
 */
class FbDisplay : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbDisplay { __init(i, _bb); return this }
    val name: String get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else "" }
    val transform: FbTransform? get() { val o = __offset(6); return if (o != 0) FbTransform().__assign(__indirect(o + bb_pos), bb) else null }
    val type: String get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else "" }
}
