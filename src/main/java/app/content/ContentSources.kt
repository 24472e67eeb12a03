package app.content

/**
 * The photo content providers a landscape's content URI may come from, each with the key that
 * starts its thumbnail's name. Which providers are known is shown nowhere in the code, so none is
 * and a thumbnail is named from the URI's last segment (README).
 */
object ContentSources {
    class Source(private val key: String) {
        fun key(): String = key
    }

    fun find(uri: String): Source? = null
}
