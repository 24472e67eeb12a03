/*
 * Packs a landscape archive that holds a manifest and an image but no mask, imports it through the
 * main screen and opens the sky eraser on it. The eraser activity is built by hand from the intent
 * the main activity recorded, then its fragment container is polled twice: first until the editor
 * holds the photo's bitmap, then, after the forward menu item, until the properties screen shows a
 * thumbnail. The check that mask.png is absent after import is the precondition the whole test
 * rests on.
 */
package yo.skyeraser.activity

import app.navigation2.FragmentNavigator
import android.widget.ImageView
import app.properties.EditorFragment
import app.properties.PropertiesFragment
import importer.ImportStartTest
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication

/** The sky eraser on a landscape that has no sky mask yet (an imported .yla of a photo alone). */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SkyEraserNoMaskStartTest {
    @Test
    fun theEraserOpensOnALandscapeWithoutAMask() {
        val app = RuntimeEnvironment.getApplication()
        val (main, fragment) = ImportStartTest.openMain()
        val yla = File(app.cacheDir, "lake.yla")
        // `use` closes the zip stream, so the archive is complete on disk before the import reads
        // it; the archive holds only the manifest and the image entry.
        ZipOutputStream(yla.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"type":"picture","name":"Lake","views":[{"horizonLevel":300}]}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            // The image entry gets the bytes of the file that ImportStartTest.png writes into the
            // cache folder.
            zip.write(ImportStartTest.png(app.cacheDir, "lake.png").readBytes())
        }
        val id = ImportStartTest.import(main, fragment, yla)
        assertFalse(File(id.removePrefix("file://"), "mask.png").exists())
        fragment.openSkyEditor(id) {}
        // Robolectric only records the activity that openSkyEditor starts, so the eraser is built
        // from that recorded intent.
        val eraser = Robolectric.buildActivity(SkyEraserActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val screen = { eraser.supportFragmentManager.findFragmentById(FragmentNavigator.containerId) }
        // the editor, on the landscape's photo
        StartTest.runUntil { eraser.isFinishing || screen() is EditorFragment && eraser.photoData?.bitmap != null }
        assertFalse(eraser.isFinishing)
        assertTrue(screen() is EditorFragment && eraser.photoData?.bitmap != null)
        // forward: the properties, with the photo's thumbnail
        shadowOf(eraser).clickMenuItem(R.id.forward)
        StartTest.runUntil { screen() is PropertiesFragment && screen()?.view != null }
        assertTrue(screen() is PropertiesFragment && eraser.findViewById<ImageView>(R.id.thumb_preview)?.drawable != null)
    }
}
