/*
 * Reads one bone timeline table in place from a FlatBuffers buffer. __assign sets the table
 * position, and each accessor reads its field through the vtable, giving 0, "" or null when the
 * field is absent.
 */
package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A bone's timeline: its frames, name, offset, pivot and scale. Fields (numbered as FbArmature
 * tells): frame 0, name 1, offset 2, pX 3, pY 4, scale 5.
 */
class FbTimeline : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbTimeline { __init(i, _bb); return this }
    /**
     * Each call builds a new FbFrame over the shared buffer. j must stay below frameLength, since
     * entries are 4-byte offsets read at j * 4.
     */
    fun frame(j: Int): FbFrame? { val o = __offset(4); return if (o != 0) FbFrame().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val frameLength: Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
    val name: String get() { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else "" }
    val offset: Float get() { val o = __offset(8); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val pX: Float get() { val o = __offset(10); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val pY: Float get() { val o = __offset(12); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    val scale: Float get() { val o = __offset(14); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
}
