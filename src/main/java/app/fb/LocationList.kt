/*
 * Reads a list of location tables from a FlatBuffers-encoded ByteBuffer. The companion reads the
 * root offset and wraps this table there. getItem then follows the items vector in vtable slot 10
 * and wraps one element as a LocationTable. getItem does no index check, so callers should keep i
 * below itemsLength.
 */
package app.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class LocationList : Table() {
    fun __init(i: Int, byteBuffer: ByteBuffer) {
        __reset(i, byteBuffer)
    }

    fun getItem(i: Int): LocationTable? {
        return getItem(LocationTable(), i)
    }

    fun getItem(locationTable: LocationTable, i: Int): LocationTable? {
        // A zero offset means the items vector was never written, so there is no item to return.
        val __offset = __offset(10)
        return if (__offset != 0) {
            // Each vector element is a 4-byte relative offset; for i = 2 it reads the offset
            // stored 8 bytes past the vector start, and __indirect turns it into an absolute table
            // position.
            locationTable.wrap(
                __indirect((i * 4) + __vector(__offset)),
                this.bb
            )
        } else {
            null
        }
    }

    fun wrap(i: Int, byteBuffer: ByteBuffer): LocationList {
        __init(i, byteBuffer)
        return this
    }

    val itemsLength: Int
        get() {
            val __offset = __offset(10)
            return if (__offset != 0) {
                __vector_len(__offset)
            } else {
                0
            }
        }

    companion object {
        fun getRootAsLocationList(byteBuffer: ByteBuffer): LocationList {
            return getRootAsLocationList(byteBuffer, LocationList())
        }

        fun getRootAsLocationList(
            byteBuffer: ByteBuffer,
            locationList: LocationList
        ): LocationList {
            // FlatBuffers data is little-endian, and the first int at the buffer position is the
            // root table's offset relative to that position.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            return locationList.wrap(
                byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(),
                byteBuffer
            )
        }
    }
}
