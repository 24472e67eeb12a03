package yo.wallpaper

import android.app.Activity
import android.opengl.GLSurfaceView
import android.view.ViewGroup
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.robolectric.util.ReflectionHelpers
import app.task2.AppWindow
import yo.activity.StartTest
import yo.app.R
import yo.lib.gl.AppGlSurface

/**
 * Robolectric has no EGL, so GLSurfaceView's render thread ends at once: a thread of the test does its work, the
 * renderer's surface calls and the view's queued events (README "Starting the program"); GL calls draw nothing.
 */
object TestGlThread {
    /** The GL thread of the main or TV screen in [activity], once its preload has put the surface there and [window] has it. */
    fun startIn(activity: Activity, window: () -> AppWindow) {
        val container = { activity.findViewById<ViewGroup?>(R.id.main_content) }
        val surface = { container()?.let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<AppGlSurface>().firstOrNull() } }
        StartTest.runUntil { surface() != null }
        start(surface()!!, 960, 540)
        StartTest.runUntil { runCatching { window().glThreadController }.isSuccess }
    }

    fun start(view: AppGlSurface, width: Int, height: Int) {
        val renderer = view.renderer
        val gl = java.lang.reflect.Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        val glThread = ReflectionHelpers.getField<Any>(view, "mGLThread")
        val lock = ReflectionHelpers.getStaticField<Any>(GLSurfaceView::class.java, "sGLThreadManager")
        Thread {
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            renderer.onSurfaceChanged(gl, width, height)
            while (true) {
                val queue = ReflectionHelpers.getField<ArrayList<Runnable>>(glThread, "mEventQueue")
                synchronized(lock) { ArrayList(queue).also { queue.clear() } }.forEach { it.run() }
                Thread.sleep(10)
            }
        }.apply { isDaemon = true }.start()
    }
}
