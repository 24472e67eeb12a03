/*
 * Checks that an encoded URL contains no '/', '&' or space, and that decoding it gives back the
 * same text.
 */
package app.http.transfer

import org.junit.Assert.assertEquals
import org.junit.Test

class IdEncoderTest {
    @Test
    fun anEncodedUrlIsOneFileNameAndDecodesBack() {
        val url = "http://landscape.server/l/5 m/photo.jpg?a=1&b=é"
        val encoded = IdEncoder.encode(url)
        assertEquals(false, encoded.contains('/') || encoded.contains('&') || encoded.contains(' '))
        assertEquals(url, IdEncoder.instance.decode(encoded)!!.decodeToString())
    }
}
