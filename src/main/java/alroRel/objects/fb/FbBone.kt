package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One bone: its inheritance flags, length, name, parent's name and transform. Fields (numbered as
 * FbArmature tells): inheritRotation 0, inheritScale 1, length 2, name 3, parent 4, transform 5.
 */
class FbBone : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbBone { __init(i, _bb); return this }
    val inheritRotation: Boolean get() { val o = __offset(4); return o != 0 && bb.get(o + bb_pos) != 0.toByte() }
    val inheritScale: Boolean get() { val o = __offset(6); return o != 0 && bb.get(o + bb_pos) != 0.toByte() }
    val length: Int get() { val o = __offset(8); return if (o != 0) bb.getInt(o + bb_pos) else 0 }
    val name: String get() { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else "" }
    val parent: String get() { val o = __offset(12); return if (o != 0) __string(o + bb_pos) else "" }
    val transform: FbTransform? get() { val o = __offset(14); return if (o != 0) FbTransform().__assign(__indirect(o + bb_pos), bb) else null }
}
