package yo.wallpaper

import android.graphics.PixelFormat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication

/** The live wallpaper, as the wallpaper manager runs it: its service makes an engine, which gets a surface and is shown. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WallpaperStartTest {
    @Test
    fun theWallpaperPreloadsOnceTheHostAndItsSurfaceAreReady() {
        StartTest.prepare()
        val engine = Robolectric.setupService(Wallpaper::class.java).onCreateEngine() as Wallpaper.WallpaperEngine
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800)
        engine.onVisibilityChanged(true)
        StartTest.runGlThread(engine.glView, engine.glView.renderer, 480, 800)
        val renderer = engine.view.glRenderer
        // the host ready and the surface there, the preload shows the wait screen on the stage and loads on the GL thread
        val waitScreen = { runCatching { engine.view.waitScreenController }.getOrNull() }
        StartTest.runUntil { waitScreen() != null }
        assertTrue(renderer.isStarted())
        assertTrue(waitScreen()?.name == "Wallpaper")
    }
}
