package yo.wallpaper

import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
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
        // Robolectric has no EGL, so GLSurfaceView's render thread ends at once: a thread of the test does its work,
        // the renderer's surface calls and the view's queued events (README "Starting the program")
        val gl = java.lang.reflect.Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        val renderer = engine.view.glRenderer
        val glThread = ReflectionHelpers.getField<Any>(engine.glView, "mGLThread")
        val lock = ReflectionHelpers.getStaticField<Any>(GLSurfaceView::class.java, "sGLThreadManager")
        Thread {
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            renderer.onSurfaceChanged(gl, 480, 800)
            while (true) {
                val queue = ReflectionHelpers.getField<ArrayList<Runnable>>(glThread, "mEventQueue")
                synchronized(lock) { ArrayList(queue).also { queue.clear() } }.forEach { it.run() }
                Thread.sleep(10)
            }
        }.apply { isDaemon = true }.start()
        // the host ready and the surface there, the preload shows the wait screen on the stage and loads on the GL thread
        val waitScreen = { runCatching { engine.view.waitScreenController }.getOrNull() }
        StartTest.runUntil { waitScreen() != null }
        assertTrue(renderer.isStarted())
        assertTrue(waitScreen()?.name == "Wallpaper")
    }
}
