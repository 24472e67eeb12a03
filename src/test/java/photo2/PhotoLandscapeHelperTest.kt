/*
 * Checks two PhotoLandscapeHelper behaviours in a Robolectric Android environment: which entries
 * of a folder listLandscapes returns, and how loadPhoto caps the sample size of a full-size photo.
 * The TemporaryFolder rule gives each test a fresh directory and deletes it afterwards.
 */
package photo2

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeHelperTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun listsLandscapeFoldersAndArchivesOnly() {
        val dir = folder.root
        File(dir, "hill").mkdir()
        // A folder counts only when it holds this file; the empty folder next to it is expected to
        // be left out.
        File(dir, "hill/landscape.ywlj").writeText("{}")
        File(dir, "empty").mkdir()
        // The archive is recognised by its extension, not its content: it is empty yet still
        // listed, while the jpg beside it is not.
        File(dir, "sea.yla").writeText("")
        File(dir, "photo.jpg").writeText("")
        val names = PhotoLandscapeHelper.listLandscapes(dir).map { it.name }.sorted()
        assertEquals(listOf("hill", "sea.yla"), names)
    }

    @Test
    fun loadsAPhotoFarWiderThanTheScreenAtTheLargestSampleSize() {
        // 40 screens wide: the scale rounds to a sample size of 32, past the largest of 16.
        val file = folder.newFile("wide.jpg")
        ImageIO.write(BufferedImage(40 * 320, 8, BufferedImage.TYPE_INT_RGB), "jpg", file)
        val photo = PhotoData(null)
        photo.uri = Uri.fromFile(file)
        photo.isFullSize = true

        PhotoLandscapeHelper(RuntimeEnvironment.getApplication()).loadPhoto(photo)

        assertEquals(16, photo.sampleSize)
    }
}
