package yo.lib.mp.window.edit

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.task2.AppWindow
import importer.ImportStartTest
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication

/** The photo wizard's title reaches the header once the window is in the editing mode. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class EditorTitleStartTest {
    @Test
    fun theWizardsTitleComesAfterTheEditingMode() {
        val app = RuntimeEnvironment.getApplication()
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), PackageManager.GET_META_DATA))
        val (_, fragment) = ImportStartTest.openMain()
        val win = fragment.win
        val header = { runCatching { win.glView.screen.header }.getOrNull() }
        StartTest.runUntil { header()?.stage != null }
        var seen: Pair<AppWindow.Mode, Boolean>? = null
        win.editLandscapeController.onTitleChange.once { seen = win.mode to (header()!!.actionsView.parent == null) }
        // the GL thread is held while the organizer's camera starts the wizard: the editing mode it is posted comes late
        val held = CountDownLatch(1)
        win.glThreadController.post { held.await() }
        fragment.launchCameraCapture()
        held.countDown()
        StartTest.runUntil { seen != null }
        // the edit mode's title button has taken the location button's place
        assertEquals(AppWindow.Mode.EDIT_LANDSCAPE to true, seen)
    }
}
