/*
 * Checks UrlContent.loadBytes on file URIs. A file written to the app's files directory comes back
 * byte for byte. A URI naming a file that does not exist gives null instead of throwing.
 */
package yo.lib.mp.model.storage

import android.net.Uri
import app.util.AppContextHolder
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UrlContentTest {
    @Test
    fun bytesAreLoadedFromAUriAndAnUnopenableOneGivesNull() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val file = File(RuntimeEnvironment.getApplication().filesDir, "photo.jpg")
        file.writeBytes(byteArrayOf(9, 8, 7))
        assertArrayEquals(byteArrayOf(9, 8, 7), UrlContent.loadBytes(Uri.fromFile(file)))
        // Appending .missing gives a path that was never written.
        assertNull(UrlContent.loadBytes(Uri.fromFile(File(file.path + ".missing"))))
    }
}
