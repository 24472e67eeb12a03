package formatting

/** An array as text for a log line: its items in brackets, comma-separated. */
object ArrayFormatter {
    fun format(items: Array<out Any?>): String = items.contentToString()
}
