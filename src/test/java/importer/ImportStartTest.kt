package importer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.category.AuthorLandscapeRepository
import app.navigation.MainFragment
import app.startup.MainPreloadTask
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog
import photo.PhotoSprite
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** Importing landscape files as the organizer's gallery source does: MainFragment's document picker answered with a file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class ImportStartTest {
    companion object {
        /** The main screen, started, its GL thread's work done by a thread of the test (Robolectric has no EGL). */
        fun openMain(): Pair<MainActivity, MainFragment> {
            StartTest.prepare()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StartTest.runUntil { main.findViewById<View>(R.id.main_content) != null }
            val fragment = main.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
            val surface = { runCatching { (fragment.win.getPreloadTask() as MainPreloadTask).glSurfaceView }.getOrNull() }
            StartTest.runUntil { surface() != null }
            val view = surface()!!
            StartTest.runGlThread(view, view.renderer, 480, 800)
            StartTest.runUntil { fragment.win.isStarted() }
            return main to fragment
        }

        /** The author store's landscape folders, as the organizer's "My landscapes" lists them (off the main thread). */
        fun authorLandscapes(): List<String> {
            var ids = emptyList<String>()
            Thread { ids = AuthorLandscapeRepository.loadLandscapes().map { it.landscapeId.removePrefix("file://") } }.apply { start(); join() }
            return ids
        }

        fun png(dir: File, name: String): File {
            val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB)
            // the sky (the top half) is see-through, the ground green
            for (y in 300 until 600) for (x in 0 until 800) image.setRGB(x, y, 0xFF2E7D32.toInt())
            return File(dir, name).also { ImageIO.write(image, "png", it) }
        }

        /** The picker answers with [file]: the job's landscape becomes the location's; its id. */
        fun import(main: MainActivity, fragment: MainFragment, file: File): String {
            val before = fragment.landscapeLoader
            fragment.openDocumentPicker()
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            StartTest.runUntil { fragment.landscapeLoader.let { it != null && it !== before } }
            val id = fragment.landscapeLoader!!.landscapeId
            StartTest.runUntil { YoModel.landscapeManager.getSelectedLandscapeId() == id }
            assertEquals(id, YoModel.landscapeManager.getSelectedLandscapeId())
            return id
        }
    }

    @Test
    fun aLandscapeFileAndAPhotoEachBecomeAnAuthorLandscape() {
        val (main, fragment) = openMain()
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val yla = File(dir, "hills.yla")
        ZipOutputStream(yla.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"type":"picture","name":"Hills","views":[{"horizonLevel":300}]}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write(png(dir, "hills.png").readBytes())
        }
        val fromYla = import(main, fragment, yla)
        // opened on the main screen
        val shown = { runCatching { fragment.win.glView.screen.landscapeNest.landscape.requireInfo().id }.getOrNull() }
        StartTest.runUntil { shown() == fromYla }
        assertEquals(fromYla, shown())
        val fromPhoto = import(main, fragment, png(dir, "meadow.png"))
        // the photo's landscape on the stage: its photo drawn
        val photoShown = { runCatching { fragment.win.glView.screen.landscapeNest.landscape.let { it.requireInfo().id == fromPhoto && StartTest.all(it).any { d -> d is PhotoSprite && d.isWorldVisible } } }.getOrDefault(false) }
        StartTest.runUntil { photoShown() }
        assertTrue(photoShown())
        // a text named .png (decoded as a device does: no bitmap) is refused with the import's error
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        fragment.openDocumentPicker()
        val bad = File(dir, "notes.png").apply { writeText("not a photo") }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bad)))
        StartTest.runUntil { ShadowLog.getLogs().any { "landscape import error" in it.msg } }
        assertTrue(ShadowLog.getLogs().any { "landscape import error" in it.msg })
        assertEquals(fromPhoto, YoModel.landscapeManager.getSelectedLandscapeId())
        // a landscape file whose photo can't be read: its load ends in the load's error (the landscape panel's message)
        val broken = File(dir, "broken.yla")
        ZipOutputStream(broken.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"type":"picture","name":"Broken","views":[{"horizonLevel":300}]}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write("not a photo".toByteArray())
        }
        val fromBroken = import(main, fragment, broken)
        val error = { runCatching { fragment.win.glView.screen.landscapeNest.landscape.takeIf { it.requireInfo().id == fromBroken }?.getContentTask()?.error?.message }.getOrNull() }
        StartTest.runUntil { error() != null }
        assertEquals("Landscape load error", error())

        val store = authorLandscapes()
        assertEquals(3, store.size)
        for (id in listOf(fromYla, fromPhoto)) {
            val folder = File(id.removePrefix("file://"))
            assertTrue(id, folder.parentFile == File(RuntimeEnvironment.getApplication().filesDir, "landscape/my"))
            assertTrue("$id in $store", folder.path in store)
            assertTrue(File(folder, "photo.jpg").exists() && File(folder, "landscape.ywlj").exists())
        }
        assertEquals("Hills", yo.lib.mp.model.landscape.LandscapeInfoCollection.get(fromYla).manifest.name)
        // a PNG's transparent sky becomes the photo landscape's sky mask
        assertTrue(File(fromPhoto.removePrefix("file://"), "mask.png").exists())
    }
}
