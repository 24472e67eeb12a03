/*
 * Reads one armature table in place from a FlatBuffers buffer. After __assign, each accessor finds
 * its field by vtable slot (4 + 2 × field number, e.g. skin 3 → 10) and returns 0, "" or null when
 * the field is absent.
 */
package alroRel.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One armature of a file: its animations, bones, name and skin. Fields (numbered as FbArmature
 * tells): animation 0, bone 1, name 2, skin 3.
 */
class FbArmatureItem : Table() {
    fun __init(i: Int, _bb: ByteBuffer) { __reset(i, _bb) }
    fun __assign(i: Int, _bb: ByteBuffer) : FbArmatureItem { __init(i, _bb); return this }
    fun animation(j: Int): FbAnimation? { val o = __offset(4); return if (o != 0) FbAnimation().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val animationLength: Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
    fun bone(j: Int): FbBone? { val o = __offset(6); return if (o != 0) FbBone().__assign(__indirect(__vector(o) + j * 4), bb) else null }
    val boneLength: Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
    val name: String get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else "" }
    /**
     * skin is a single nested table, not a vector, so its offset is followed once from the field
     * itself rather than indexed by j.
     */
    val skin: FbSkin? get() { val o = __offset(10); return if (o != 0) FbSkin().__assign(__indirect(o + bb_pos), bb) else null }
}
