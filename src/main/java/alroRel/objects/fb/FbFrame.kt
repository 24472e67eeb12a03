package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One key frame: action, display index, duration (text), event, hidden flag, scale offsets and
 * transform. Fields (numbered as FbArmature tells): action 0, displayIndex 1, duration 2, event 3,
 * hide 4, scXOffset 5, scYOffset 6, transform 7.
 */
class FbFrame : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbFrame { __init(i, _bb); return this }
    val action: String get() { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else "" }
    val displayIndex: Int get() { val o = __offset(6); return if (o != 0) bb.getInt(o + bb_pos) else 0 }
    val duration: String get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else "" }
    val event: String get() { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else "" }
    val hide: Boolean get() { val o = __offset(12); return o != 0 && bb.get(o + bb_pos) != 0.toByte() }
    val scXOffset: Float get() { val o = __offset(14); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val scYOffset: Float get() { val o = __offset(16); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val transform: FbTransform? get() { val o = __offset(18); return if (o != 0) FbTransform().__assign(__indirect(o + bb_pos), bb) else null }
}
