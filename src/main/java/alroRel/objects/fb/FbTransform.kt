package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A transform: the pivot as text (pX, pY), scale, skew (degrees) and position. Fields (numbered as
 * FbArmature tells): pX 0, pY 1, scX 2, scY 3, skX 4, skY 5, x 6, y 7.
 */
class FbTransform : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbTransform { __init(i, _bb); return this }
    val pX: String get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else "" }
    val pY: String get() { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else "" }
    val scX: Float get() { val o = __offset(8); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val scY: Float get() { val o = __offset(10); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val skX: Float get() { val o = __offset(12); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val skY: Float get() { val o = __offset(14); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val x: Float get() { val o = __offset(16); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val y: Float get() { val o = __offset(18); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
}
