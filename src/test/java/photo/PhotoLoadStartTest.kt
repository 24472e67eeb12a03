package photo

import importer.ImportStartTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** An imported photo landscape: its loaded photo stays ready for its view to draw, and goes when the view goes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class PhotoLoadStartTest {
    @Test
    fun theLoadedPhotoStaysForTheViewToDraw() {
        val (main, fragment) = ImportStartTest.openMain()
        val id = ImportStartTest.import(main, fragment, ImportStartTest.png(RuntimeEnvironment.getApplication().cacheDir, "meadow.png"))
        val photo = { runCatching { fragment.win.glView.screen.landscapeNest.landscape.takeIf { it.requireInfo().id == id }?.let { (it.findView() as? PhotoLandscapeView)?.photoTexture } }.getOrNull() }
        StartTest.runUntil { photo() != null }
        // drawn on the GL thread's frames, and still there a second later
        val end = System.currentTimeMillis() + 1000
        StartTest.runUntil { System.currentTimeMillis() > end }
        val texture = photo()!!
        assertTrue(texture.isReady())
        // and released once its view goes with the landscape
        YoModel.landscapeManager.selectLandscape(checkNotNull(fragment.win.getWindowModel().model.locationId), "com.yowindow.village")
        StartTest.runUntil { texture.isDisposed }
        assertTrue(texture.isDisposed)
    }
}
