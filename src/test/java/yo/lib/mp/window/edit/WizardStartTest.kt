package yo.lib.mp.window.edit

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.calvedor.CalveDorFragment
import importer.ImportStartTest
import java.io.File
import org.junit.Assert.assertEquals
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
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The photo wizard as the organizer's camera source starts it (MainFragment.launchCameraCapture), on a photo a camera app takes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WizardStartTest {
    @Test
    fun aCameraPhotoGoesThroughThePagesToANewLandscape() {
        // what the device has: a camera app, and the app's file provider running
        val app = RuntimeEnvironment.getApplication()
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), PackageManager.GET_META_DATA))
        val (main, fragment) = ImportStartTest.openMain()
        val editor = fragment.win.editLandscapeController
        val pages = ArrayList<String>()
        editor.onTitleChange.add { editor.glTitle?.let { pages.add(it) } }

        fragment.launchCameraCapture()
        // the camera app takes the photo into the file it was given
        StartTest.runUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val file = File(app.cacheDir, output.path!!.removePrefix("/cache/"))
        ImportStartTest.png(file.parentFile!!, "shot.png").copyTo(file, true)
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)

        // the photo page: the photo is a new landscape in the author store
        StartTest.runUntil { fragment.childFragmentManager.fragments.any { it is CalveDorFragment } }
        val id = editor.requireLandscapeId()
        val folder = File(id.removePrefix("file://"))
        assertTrue(File(folder, "photo.jpg").exists() && File(folder, ".nomedia").exists())
        assertTrue(folder.path in ImportStartTest.authorLandscapes())
        // the sky cutout: Robolectric can't draw the photo there, so the page takes its own way out (done, no sky
        // mask; the sky server is not here either); the landscape opens on the main screen and the sky edge page follows
        val shown = { runCatching { fragment.win.glView.screen.landscapeNest.landscape.requireInfo().id }.getOrNull() }
        StartTest.runUntil { shown() == id && pages.isNotEmpty() }
        assertEquals(id, shown())
        assertEquals(listOf("Sky edge"), pages)
        // back on the last page ends the wizard: its landscape is the location's
        editor.onBackAction()
        StartTest.runUntil { !editor.isOpen() && YoModel.landscapeManager.getSelectedLandscapeId() == id }
        assertFalse(editor.isOpen())
        assertEquals(id, YoModel.landscapeManager.getSelectedLandscapeId())
    }
}
