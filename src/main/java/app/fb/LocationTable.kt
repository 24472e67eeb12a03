/*
 * Reads the seven optional string fields of one FlatBuffers location table. wrap must set the
 * table position first, either directly or through LocationList.getItem. Each getter looks up its
 * vtable slot and returns null when the field is absent. The slots do not follow declaration
 * order: id is 4, label 6, name 8, state 10, timezone 12, city 14 and country 16.
 */
package app.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class LocationTable : Table() {
    fun __init(i: Int, byteBuffer: ByteBuffer) {
        __reset(i, byteBuffer)
    }

    fun wrap(i: Int, byteBuffer: ByteBuffer): LocationTable {
        __init(i, byteBuffer)
        return this
    }

    val city: String?
        get() {
            val __offset = __offset(14)
            // __offset is relative to the table start, so bb_pos is added before __string follows
            // the stored string reference and decodes the bytes, on every call.
            return if (__offset != 0) __string(__offset + this.bb_pos) else null
        }

    val country: String?
        get() {
            val __offset = __offset(16)
            return if (__offset != 0) __string(__offset + this.bb_pos) else null
        }

    val timezone: String?
        get() {
            val __offset = __offset(12)
            return if (__offset != 0) __string(__offset + this.bb_pos) else null
        }

    val state: String?
        get() {
            val __offset = __offset(10)
            return if (__offset != 0) __string(__offset + this.bb_pos) else null
        }

    val id: String?
        get() {
            val __offset = __offset(4)
            return if (__offset != 0) __string(__offset + this.bb_pos) else null
        }

    val label: String?
        get() {
            val __offset = __offset(6)
            return if (__offset != 0) __string(__offset + this.bb_pos) else null
        }

    val name: String?
        get() {
            val __offset = __offset(8)
            return if (__offset != 0) __string(__offset + this.bb_pos) else null
        }

    companion object
}
