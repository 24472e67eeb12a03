/*
 * Drives a cold start of MainActivity from an ACTION_VIEW intent that carries a content uri for a
 * .yla archive, the way another app hands a file over. The test builds the archive, creates the
 * FileProvider so the uri resolves, and checks that MainActivity is the only activity resolving
 * the intent. It then starts the activity and runs its GL surface on a test thread. Finally it
 * waits until the file has become the shown and selected author landscape and reads back its
 * manifest name.
 */
package importer

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.FileProvider
import app.navigation.MainFragment
import app.startup.MainPreloadTask
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** A landscape file opened with the app, as a file manager opens it: a VIEW of its content uri, which the manifest resolves to MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OpenWithStartTest {
    @Test
    fun anOpenedLandscapeFileIsImportedAndShown() {
        val app = RuntimeEnvironment.getApplication()
        val yla = File(app.cacheDir, "dunes.yla")
        // The archive holds a landscape.ywlj manifest and a photo.jpg entry whose bytes are the
        // 800 by 600 PNG made by ImportStartTest.png.
        ZipOutputStream(yla.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"type":"picture","name":"Dunes","views":[{"horizonLevel":300}]}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write(ImportStartTest.png(app.cacheDir, "dunes.png").readBytes())
        }
        // the file as a file manager hands it on: a content uri (the app's file provider stands in for the manager's)
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), PackageManager.GET_META_DATA))
        // getUriForFile and the later read of this uri rely on the provider created just above.
        val view = Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(app, "yo.app.fileprovider", yla))
        // MainActivity must be the only activity resolving the VIEW intent; any other handler
        // would fail this check.
        assertEquals(listOf(MainActivity::class.java.name), app.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name })
        StartTest.prepare()
        // setClassName makes the intent explicit while keeping its action and data for
        // MainActivity to read on start.
        val main = Robolectric.buildActivity(MainActivity::class.java, view.setClassName(app, MainActivity::class.java.name)).setup().get()
        StartTest.runUntil { main.findViewById<View>(R.id.main_content) != null }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        val surface = { runCatching { (fragment.win.getPreloadTask() as MainPreloadTask).glSurfaceView }.getOrNull() }
        StartTest.runUntil { surface() != null }
        // Robolectric has no EGL, so a test thread runs the renderer at 480 by 800; the landscape
        // waited on below is read from the GL view this drives.
        StartTest.runGlThread(surface()!!, surface()!!.renderer, 480, 800)
        // the file becomes an author landscape, shown and selected
        val shown = { runCatching { fragment.win.glView.screen.landscapeNest.landscape.requireInfo().id }.getOrNull() }
        StartTest.runUntil { shown()?.startsWith("file://") == true && YoModel.landscapeManager.getSelectedLandscapeId() == shown() }
        val id = shown()!!
        assertEquals(id, YoModel.landscapeManager.getSelectedLandscapeId())
        // Exactly one author landscape must exist, and it must be the folder named by the id.
        assertEquals(listOf(id.removePrefix("file://")), ImportStartTest.authorLandscapes())
        assertEquals("Dunes", yo.lib.mp.model.landscape.LandscapeInfoCollection.get(id).manifest.name)
    }
}
