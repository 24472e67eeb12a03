package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An armature file (the root table): its armatures, frame rate and name. FlatBuffers tables of the
 * armature files, read by the wrappers in alroRel.nativewrap. No schema is in any file, so each
 * table numbers its fields in the order its wrapper reads them; an absent string reads as "", an
 * absent number or flag as 0 or false, an absent table as null. Fields: armature 0, frameRate 1,
 * name 2.
 */
class FbArmature : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbArmature { __init(i, _bb); return this }
    fun armature(j: Int): FbArmatureItem? { val o = __offset(4); return if (o != 0) FbArmatureItem().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val armatureLength: Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
    val frameRate: Int get() { val o = __offset(6); return if (o != 0) bb.getInt(o + bb_pos) else 0 }
    val name: String get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else "" }

    companion object {
        fun getRootAsFbArmature(_bb: ByteBuffer): FbArmature { _bb.order(ByteOrder.LITTLE_ENDIAN); return FbArmature().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb) }
    }
}
