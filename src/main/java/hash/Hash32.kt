package hash

/** 32-bit FNV-1a hash of a text; names of display objects are matched by it. */
object Hash32 {
    fun hash(text: String): UInt {
        var h = 0x811c9dc5u
        for (ch in text) {
            h = (h xor ch.code.toUInt()) * 0x01000193u
        }
        return h
    }
}
