package app.util

import java.util.Locale

/** Small formatting rules for urls, asset names and logged values. */
object CacheBuster {
    private const val CACHE_PARAM = "no_cache"

    /** A value that makes a url unique, so no cache answers it. */
    @JvmStatic
    fun nonce(): String = System.currentTimeMillis().toString()

    /** The url without its cache-busting parameter. */
    @JvmStatic
    fun normalize(url: String): String = withParam(url, CACHE_PARAM)

    /** The url without the parameter [name], so urls that differ only in it compare equal. */
    @JvmStatic
    fun withParam(url: String, name: String): String {
        val q = url.indexOf('?')
        if (q == -1) return url
        val params = url.substring(q + 1).split('&').filter { it.isNotEmpty() && it.substringBefore('=') != name }
        return if (params.isEmpty()) url.substring(0, q) else url.substring(0, q + 1) + params.joinToString("&")
    }

    /** A number as two digits at least, as asset names are numbered. */
    @JvmStatic
    fun formatNumber(i: Int): String = String.format(Locale.US, "%02d", i)

    @JvmStatic
    fun toValue(b: Boolean): String = b.toString()

    @JvmStatic
    fun formatColor(color: Int): String = String.format(Locale.US, "#%06x", color and 0xffffff)

    /** The text with each of its lines indented. */
    @JvmStatic
    fun indent(text: String): String = text.lines().joinToString("\n") { "  $it" }

    /** Compares dotted version names part by part: negative, zero or positive. */
    @JvmStatic
    fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.')
        val pb = b.split('.')
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /** A search query in a script where one character is already a word: Chinese, Japanese, Korean. */
    @JvmStatic
    fun allowsShortQuery(query: String): Boolean = query.any {
        Character.isIdeographic(it.code) || Character.UnicodeBlock.of(it) in cjkBlocks
    }

    private val cjkBlocks = setOf(
        Character.UnicodeBlock.HIRAGANA, Character.UnicodeBlock.KATAKANA,
        Character.UnicodeBlock.HANGUL_SYLLABLES, Character.UnicodeBlock.HANGUL_JAMO
    )
}
