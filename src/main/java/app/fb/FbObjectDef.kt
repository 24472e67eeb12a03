/*
 * Read-only FlatBuffers view of a tree-shaped definition. getRootAsObjectDef positions an instance
 * on the root table, and string getters then read fields by vtable slot. children walks nested
 * definitions, while nested and items yield FbItem tables. Accessors that take an obj argument
 * repoint that instance rather than allocating a new one, so a caller can reuse it while
 * iterating.
 */
package app.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FbObjectDef: Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbObjectDef { __init(i, _bb); return this }
    fun key(): String? { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    fun id(): String? { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else null }
    fun label(): String? { val o = __offset(16); return if (o != 0) __string(o + bb_pos) else null }
    fun tag(): String? { val o = __offset(18); return if (o != 0) __string(o + bb_pos) else null }
    fun children(j: Int) : FbObjectDef? = children(FbObjectDef(), j)
    /**
     * Each vector element is a 4-byte offset, so element j sits at __vector(o) + j * 4 and
     * __indirect follows it to the child table. Keep j in 0 until childrenLength; items works the
     * same way with itemsLength.
     */
    fun children(obj: FbObjectDef, j: Int) : FbObjectDef? { val o = __offset(20); return if (o != 0) obj.__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val childrenLength: Int get() { val o = __offset(20); return if (o != 0) __vector_len(o) else 0 }
    fun nested(): FbItem? = nested(FbItem())
    /**
     * This is a single table field rather than a vector, so the offset is followed directly from
     * the field's own position.
     */
    fun nested(obj: FbItem): FbItem? { val o = __offset(22); return if (o != 0) obj.__assign(__indirect(o + bb_pos), bb) else null }
    fun items(j: Int) : FbItem? = items(FbItem(), j)
    fun items(obj: FbItem, j: Int) : FbItem? { val o = __offset(24); return if (o != 0) obj.__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val itemsLength: Int get() { val o = __offset(24); return if (o != 0) __vector_len(o) else 0 }
    fun description(): String? { val o = __offset(26); return if (o != 0) __string(o + bb_pos) else null }
    fun url(): String? { val o = __offset(14); return if (o != 0) __string(o + bb_pos) else null }
    val type: String? get() { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else null }
    val name: String? get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else null }
    fun title(): String? { val o = __offset(12); return if (o != 0) __string(o + bb_pos) else null }

    companion object {
        fun getRootAsObjectDef(_bb: ByteBuffer): FbObjectDef = getRootAsObjectDef(_bb, FbObjectDef())
        /**
         * Switches the caller's buffer to little-endian, then reads the root offset stored at the
         * current position and adds that position; with position 0 and a stored 12, the table
         * starts at byte 12.
         */
        fun getRootAsObjectDef(_bb: ByteBuffer, obj: FbObjectDef): FbObjectDef { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)) }
    }
}
