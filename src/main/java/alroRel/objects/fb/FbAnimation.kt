/*
 * Reads one animation table in place from a FlatBuffers buffer. __assign points the wrapper at the
 * table's position, and then each accessor looks up its field in the table's vtable, yielding 0,
 * "" or null when the field is absent.
 */
package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One animation: its duration and loop count, its own frames and its timelines. Fields (numbered
 * as FbArmature tells): duration 0, frame 1, loop 2, name 3, scale 4, timeline 5.
 */
class FbAnimation : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbAnimation { __init(i, _bb); return this }
    val duration: Float get() { val o = __offset(4); return if (o != 0) bb.getFloat(o + bb_pos) else 0f }
    /**
     * Vector entries are 4-byte offsets, so entry j is read at j * 4. Each call builds a new
     * FbFrame over the shared buffer, and j must stay below frameLength.
     */
    fun frame(j: Int): FbFrame? { val o = __offset(6); return if (o != 0) FbFrame().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val frameLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
    val loop: Int get() { val o = __offset(8); return if (o != 0) bb.getInt(o + bb_pos) else 0 }
    val name: String get() { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else "" }
    val scale: Int get() { val o = __offset(12); return if (o != 0) bb.getInt(o + bb_pos) else 0 }
    fun timeline(j: Int): FbTimeline? { val o = __offset(14); return if (o != 0) FbTimeline().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val timelineLength: Int get() { val o = __offset(14); return if (o != 0) __vector_len(o) else 0 }
}
