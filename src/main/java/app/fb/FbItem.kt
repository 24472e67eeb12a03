/*
 * Read-only FlatBuffers accessor over one table of four optional strings; each getter looks up its
 * vtable slot and returns null when the field is absent, e.g. slot 10 is field index 3, icon.
 */
package app.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class FbItem: Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbItem { __init(i, _bb); return this }
    fun text(): String? { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    fun image(): String? { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else null }
    fun action(): String? { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else null }
    fun icon(): String? { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else null }

    companion object
}
