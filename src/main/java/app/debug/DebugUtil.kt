package app.debug

/** Formats values for debug log lines. */
object DebugUtil {
    /** An object's id (its hash code) as the log shows it: hex, as NameHasher writes a hash. */
    fun formatId(id: Int): String = Integer.toHexString(id)
}
