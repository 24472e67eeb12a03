package app.cache

/** Numbered asset names, and short hashes of texts for logs. */
object NameHasher {
    /** [count] names: [prefix] followed by start, start + 1, ... */
    @JvmStatic
    fun names(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }

    /** A short hash of a text, the same for equal texts. */
    @JvmStatic
    fun hash(text: String): String = Integer.toHexString(text.hashCode())
}
