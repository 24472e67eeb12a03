package yo.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.host.YoWindowApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import android.os.Looper
import android.opengl.GLSurfaceView
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.task2.AppWindow
import yo.lib.gl.AppGlSurface

/** The program's start: the application and the main activity, as the launcher starts them; prints the screen. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = YoWindowApplication::class)
class StartTest {
    companion object {
        @JvmStatic @org.junit.BeforeClass
        fun log() {
            ShadowLog.stream = System.out
        }

        /** What a device gives the start and Robolectric doesn't (README "Starting the program"). */
        @JvmStatic
        fun prepare() {
            // Robolectric's device is a simulated one: the app's emulator path (no Firebase project here)
            org.robolectric.shadows.ShadowBuild.setFingerprint("generic/robolectric")
            // what the libraries' start-up providers do on a device (Robolectric starts no providers)
            com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
            androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), androidx.work.Configuration.Builder().build())
        }

        /**
         * The host gets ready on its own threads: runs the main looper until [done] (30 s at most), in step with the
         * clock the app reads (`System.currentTimeMillis`), as a device's looper is: a looper run ahead of it fires the
         * app's timers before the times they wait for.
         */
        @JvmStatic
        fun runUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) {
                val t = System.currentTimeMillis()
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - t))
            }
        }

        /**
         * Robolectric has no EGL, so GLSurfaceView's render thread ends at once: a thread of the start does its work
         * (the renderer's surface calls, then the view's queued events and a frame every 20 ms), as the host's would.
         */
        @JvmStatic
        fun runGlThread(view: GLSurfaceView, renderer: GLSurfaceView.Renderer, width: Int, height: Int) {
            val gl = java.lang.reflect.Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
            val glThread = ReflectionHelpers.getField<Any>(view, "mGLThread")
            val lock = ReflectionHelpers.getStaticField<Any>(GLSurfaceView::class.java, "sGLThreadManager")
            // the view's own render thread, waiting for a surface, would take queued events too: it ends first
            ReflectionHelpers.callInstanceMethod<Any>(glThread, "requestExitAndWait")
            Thread {
                renderer.onSurfaceCreated(gl, object : EGLConfig() {})
                renderer.onSurfaceChanged(gl, width, height)
                while (true) {
                    val queue = ReflectionHelpers.getField<ArrayList<Runnable>>(glThread, "mEventQueue")
                    synchronized(lock) { ArrayList(queue).also { queue.clear() } }.forEach { it.run() }
                    renderer.onDrawFrame(gl)
                    Thread.sleep(20)
                }
            }.apply { isDaemon = true; name = "GLThread of the start" }.start()
        }

        /** The GL thread ([runGlThread]) of the main or TV screen in [activity], once its preload has put the surface there, until [window] has it. */
        @JvmStatic
        fun runGlThreadIn(activity: Activity, width: Int = 480, height: Int = 800, window: () -> AppWindow): AppGlSurface {
            val container = { activity.findViewById<ViewGroup?>(yo.app.R.id.main_content) }
            val surface = { container()?.let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<AppGlSurface>().firstOrNull() } }
            runUntil { surface() != null }
            runGlThread(surface()!!, surface()!!.renderer, width, height)
            runUntil { runCatching { window().glThreadController }.isSuccess }
            return surface()!!
        }

        /**
         * The start of the tests on the main screen: [prepare], the main activity as the launcher starts it, the GL thread of
         * its preload's surface ([runGlThread]), until the window has started, its HUD is up and the wait screen has gone.
         */
        @JvmStatic
        fun startMainScreen(): Pair<app.navigation.MainFragment, app.surface.SurfaceView> {
            prepare()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            runUntil { activity.findViewById<View>(yo.app.R.id.main_content) != null }
            val main = activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as app.navigation.MainFragment
            val surface = { runCatching { (main.win.getPreloadTask() as app.startup.MainPreloadTask).glSurfaceView }.getOrNull() }
            runUntil { surface() != null }
            val view = surface()!!
            runGlThread(view, view.renderer, 480, 800)
            fun onStage(): Set<Class<*>> = runCatching { all(view.renderer.stage).filter { it.isWorldVisible }.map<DisplayObject, Class<*>> { it.javaClass }.toSet() }.getOrDefault(emptySet())
            runUntil { main.win.isStarted() && app.timeline.TimeBar::class.java in onStage() && app.waitscreen.WaitScreen::class.java !in onStage() }
            return main to view
        }

        /**
         * The frame clock run ahead, as the village's start tests run it: a 100 ms frame on each of the GL thread's own
         * frames (which go on between them, drawing and ending the loads), [each] first, until [done] or [seconds] of them;
         * [done] is read on the GL thread. False if it never held (the time ran out, or the frames stopped for 30 s).
         */
        @JvmStatic
        fun runFrames(view: AppGlSurface, seconds: Int, each: () -> Unit = {}, done: () -> Boolean): Boolean {
            val left = java.util.concurrent.atomic.AtomicInteger(seconds * 10)
            val held = java.util.concurrent.atomic.AtomicBoolean()
            lateinit var frame: () -> Unit
            frame = {
                each()
                view.renderer.frameTimer.update(100)
                if (done()) held.set(true) else if (left.decrementAndGet() > 0) view.renderer.threadController.enqueue(frame)
            }
            view.renderer.threadController.enqueue(frame)
            do {
                val last = left.get()
                runUntil { held.get() || left.get() <= 0 }
            } while (!held.get() && left.get() in 1 until last)
            return held.get()
        }

        /** [dob] and all that it holds. */
        @JvmStatic
        fun all(dob: DisplayObject): List<DisplayObject> =
            listOf(dob) + ((dob as? DisplayObjectContainer)?.children?.toList() ?: emptyList()).flatMap { all(it) }

        /** The stage's display tree: class, name, visible, text of text fields. */
        @JvmStatic
        fun dumpStage(dob: DisplayObject, depth: Int, out: StringBuilder) {
            out.append("  ".repeat(depth)).append(dob.javaClass.simpleName)
            dob.name?.let { out.append(" '").append(it).append('\'') }
            if (!dob.isVisible) out.append(" (hidden)")
            if (dob is rs.lib.mp.pixi.TextureSprite && runCatching { dob.getTextureRegion() }.isFailure) out.append(" (no texture)")
            (dob as? text.TextField)?.text?.takeIf { it.isNotEmpty() }?.let { out.append(" \"").append(it).append('"') }
            out.append('\n')
            if (dob is DisplayObjectContainer) for (child in ArrayList(dob.children)) dumpStage(child, depth + 1, out)
        }
    }

    @Test
    fun startsTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is YoWindowApplication)
        prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runUntil { activity.findViewById<View>(yo.app.R.id.main_content) != null }
        val main = activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as app.navigation.MainFragment
        val view = runGlThreadIn(activity) { main.win }
        // the preload's end: the window has started, the HUD is on the stage and the wait screen has gone
        fun onStage(): Set<Class<*>> = runCatching { all(view.renderer.stage).filter { it.isWorldVisible }.map<DisplayObject, Class<*>> { it.javaClass }.toSet() }.getOrDefault(emptySet())
        runUntil { main.win.isStarted() && app.timeline.TimeBar::class.java in onStage() && app.waitscreen.WaitScreen::class.java !in onStage() }
        // then the landscape's village, whose parts attach once their art has loaded, and the HUD laid out (the header's title written)
        fun title() = runCatching { all(view.renderer.stage).filterIsInstance<header.HeaderLocationButton>().flatMap { all(it) }.filterIsInstance<text.TextField>().firstOrNull { it.isWorldVisible }?.text }.getOrNull()
        runUntil { runCatching { all(view.renderer.stage).any { it.name == "house" && it.isWorldVisible } }.getOrDefault(false) && !title().isNullOrEmpty() }
        val stage = view.renderer.stage
        val screen = StringBuilder()
        dump(activity.window.decorView, 0, screen)
        dumpStage(stage, 0, screen)
        println(screen)
        assertTrue(activity.findViewById<View>(yo.app.R.id.main_content).isShown)
        // the home location's landscape, in the window's landscape view
        val home = yo.lib.mp.model.YoModel.landscapeManager.run { resolveLandscapeId(getSelectedLandscapeId()) }
        val landscape = main.win.glView.screen.landscapeNest.landscape
        assertEquals(home, landscape.requireInfo().id)
        assertTrue(landscape.isWorldVisible && all(stage).contains(landscape))
        // the village's parts (placeholder art): its ground, road, firs, fence, pond and house with its windows
        val parts = all(landscape).filter { it.isWorldVisible }.mapNotNull { it.name }.toSet()
        assertTrue(parts.toString(), parts.containsAll(listOf("ground", "road", "firs", "fence", "pond_water", "house", "w1", "w4")))
        // the HUD: the header with its location button, the weather panel, the forecast and the time bar
        for (part in listOf<Class<*>>(header.LandscapeHeader::class.java, header.HeaderLocationButton::class.java, app.indicators.TemperatureIndicator::class.java,
            app.weather4.ForecastPanel::class.java, app.timeline.TimeBar::class.java)) assertTrue(part.simpleName, part in onStage())
        // no home is known (no location server or fix): the header's location button invites a search
        assertEquals("Tap to search for a location", title())
    }

    private fun dump(v: View, depth: Int, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        out.append("  ".repeat(depth)).append(v.javaClass.simpleName)
        if (v.id != View.NO_ID) runCatching { out.append(" #").append(v.resources.getResourceEntryName(v.id)) }
        (v as? android.widget.TextView)?.text?.takeIf { it.isNotEmpty() }?.let { out.append(" \"").append(it).append('"') }
        out.append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, out)
    }
}
