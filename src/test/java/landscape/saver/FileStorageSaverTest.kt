/*
 * Checks that FileStorageSaver, asked to save a photo landscape under a name whose file already
 * belongs to another landscape, returns null and changes neither file.
 */
package landscape.saver

import android.graphics.Bitmap
import app.util.AppContextHolder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import photo2.PhotoData
import photo2.PhotoLandscapeHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
class FileStorageSaverTest {
    @Test
    fun aNameTakenByAnotherLandscapeLeavesTheSavedOneInPlace() {
        val context = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(context)
        val current = File(context.filesDir, "garden.yla").apply { writeText("garden") }
        val info = LandscapeInfo("file://" + current.absolutePath)
        info.setManifest(LandscapeManifest())
        // getFile with the same name and the same 4 that the saver receives gives the path the
        // saver would write. Writing that file first makes the name taken.
        val taken = PhotoLandscapeHelper(context).getFile("lake.yla", 4)
        checkNotNull(taken.parentFile).mkdirs()
        taken.writeText("lake")
        val photo = PhotoData(info).apply {
            sourceBytes = byteArrayOf(1, 2, 3)
            bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        }

        // The save is refused, so the current garden file must not be moved or overwritten.
        assertNull(FileStorageSaver(4, photo, "lake").save())
        assertTrue(current.exists())
        assertEquals("garden", current.readText())
        assertEquals("lake", taken.readText())
    }
}
