package yo.wallpaper

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Binder
import android.os.Looper
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.Display
import android.view.WindowManager
import androidx.preference.SwitchPreferenceCompat
import app.landscape4.LandscapeView2
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.YoModel

/** The live wallpaper, as the wallpaper manager runs it: it binds the service and attaches an engine, which gets a surface and is shown. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WallpaperStartTest {
    @Test
    fun theWallpaperShowsTheLandscapeAndFollowsItsSettings() {
        StartTest.prepare()
        // what a device has: an accelerometer, which the parallax follows
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val engine = attachEngine()
        // once the host is ready and the surface there, the preload ends with the home's landscape on the engine's stage
        val landscape = { runCatching { StartTest.all(engine.view.stage) }.getOrDefault(emptyList()).filterIsInstance<LandscapeView2>().firstOrNull { it.isWorldVisible } }
        StartTest.runUntil { landscape()?.isAttached() == true }
        println(StringBuilder().also { StartTest.dumpStage(engine.view.stage, 0, it) })
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape()!!.requireInfo().id)
        // the options' defaults: no parallax, no sound
        assertTrue(shadowOf(sensors).listeners.isEmpty() && engine.soundManager.getVolume() == 0f)
        // the wallpaper's settings, as the system's wallpaper screen opens them: parallax on, the sound at 60
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val fragment = { settings.get().getCurrentFragment() as? WallpaperSettingsActivity.MyFragment }
        val parallax = { fragment()?.findPreference<SwitchPreferenceCompat>("parallax_effect") }
        StartTest.runUntil { parallax()?.title == "Parallax effect" }
        parallax()!!.performClick()
        fragment()!!.findPreference<SoundPreference>("sound")!!.setVolume(60)
        settings.pause()
        // the running engine follows them: it listens to the accelerometer for the parallax, and its sounds play at 60 %
        StartTest.runUntil { shadowOf(sensors).listeners.isNotEmpty() && engine.soundManager.getVolume() == 0.6f }
        assertTrue(engine.landscapeContext.isParallaxEnabled)
        assertEquals(0.6f, engine.soundManager.getVolume())
    }

    companion object {
        /** The engine of the wallpaper as the wallpaper manager runs it: the service bound, an engine attached, given its surface and shown, its GL thread run. */
        @JvmStatic
        fun attachEngine(): Wallpaper.WallpaperEngine {
            // as the wallpaper manager does: bind the service and attach an engine to it (the engine's isPreview and colours go through that attachment)
            val intent = Intent(WallpaperService.SERVICE_INTERFACE)
            val service = Robolectric.buildService(Wallpaper::class.java, intent).create().get()
            var attached: Any? = null
            val connection = Proxy.newProxyInstance(IWallpaperConnection::class.java.classLoader, arrayOf(IWallpaperConnection::class.java)) { _, method, args ->
                if (method.name == "attachEngine") attached = args[0]
                if (method.name == "asBinder") Binder() else null
            } as IWallpaperConnection
            IWallpaperService.Stub.asInterface(service.onBind(intent)).attach(connection, Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER,
                false, 480, 800, Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null)
            shadowOf(Looper.getMainLooper()).idle()
            val engine = ReflectionHelpers.getField<Wallpaper.WallpaperEngine>(attached, "mEngine")
            val holder = engine.surfaceHolder
            engine.onSurfaceCreated(holder)
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800)
            engine.onVisibilityChanged(true)
            StartTest.runGlThread(engine.glView, engine.glView.renderer, 480, 800)
            return engine
        }
    }
}
