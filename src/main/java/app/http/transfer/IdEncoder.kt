package app.http.transfer

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Encodes an id, a query or a url so it can stand in a url's query or as a file name
 * (UTF-8 percent encoding), and decodes it back.
 */
object IdEncoder {
    @JvmField
    val instance = this

    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

    fun decode(text: String): ByteArray? = URLDecoder.decode(text, "UTF-8").toByteArray()
}
