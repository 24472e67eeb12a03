/*
 * Imports a generated image as a landscape, opens the sky eraser on it from the main fragment, and
 * walks it through editor, properties and save. The request recorded on the main activity is used
 * three times: its action is checked, it builds the eraser, and it is handed back with the
 * eraser's result so that the main fragment's callback runs. The last step reads the manifest from
 * the landscape's folder, which the id names, to confirm the typed name was written there.
 */
package yo.skyeraser.activity

import android.Manifest
import android.app.Activity
import android.widget.Button
import android.widget.EditText
import app.navigation2.FragmentNavigator
import app.properties.EditorFragment
import app.properties.PropertiesFragment
import importer.ImportStartTest
import java.io.File
import org.junit.Assert.assertEquals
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
import yo.lib.mp.model.landscape.LandscapeManifest

/** The sky eraser as the photo wizard's "Erase the sky" opens it (MainFragment.openSkyEditor), on an imported photo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SkyEraserStartTest {
    @Test
    fun theEraserOpensOnAnImportedPhotoAndSavesAnEdit() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (main, fragment) = ImportStartTest.openMain()
        val id = ImportStartTest.import(main, fragment, ImportStartTest.png(app.cacheDir, "field.png"))
        var edited = false
        // The callback sets the flag only when the eraser's result is passed back to the main
        // activity below; the later assert on it shows the result reached the fragment.
        fragment.openSkyEditor(id) { edited = true }
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SkyEraserActivity.ACTION_OPEN_LANDSCAPE, request.intent.action)
        // Robolectric does not launch started activities, so the eraser is built from the recorded
        // request's intent.
        val eraser = Robolectric.buildActivity(SkyEraserActivity::class.java, request.intent).setup().get()
        val screen = { eraser.supportFragmentManager.findFragmentById(FragmentNavigator.containerId) }
        // the editor, on the landscape's photo; forward: the properties
        StartTest.runUntil { screen() is EditorFragment && eraser.photoData?.bitmap != null }
        shadowOf(eraser).clickMenuItem(R.id.forward)
        StartTest.runUntil { screen() is PropertiesFragment && screen()?.view != null }
        // The name typed here is the one the manifest read at the end must hold.
        eraser.findViewById<EditText>(R.id.landscape_name).setText("Field")
        eraser.findViewById<Button>(R.id.button).performClick()
        // Saving ends with the eraser finishing itself, so the result code and intent are read
        // only after that.
        StartTest.runUntil { eraser.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).resultCode)
        // receiveResult delivers the eraser's result to the main activity as onActivityResult
        // would; without this step the edit callback never runs and `edited` stays false.
        shadowOf(main).receiveResult(request.intent, shadowOf(eraser).resultCode, shadowOf(eraser).resultIntent)
        assertTrue(edited)
        // the edit is in the landscape's own folder
        val manifest = LandscapeManifest().apply { deserialize(File(id.removePrefix("file://"), "landscape.ywlj").readText()) }
        assertEquals("Field", manifest.name)
    }
}
