package yo.daydream

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IRemoteCallback
import android.os.Looper
import android.service.dreams.DreamActivity
import android.service.dreams.DreamService
import android.service.dreams.IDreamManager
import android.service.dreams.IDreamService
import android.view.MotionEvent
import android.view.ViewGroup
import java.lang.reflect.Proxy
import java.time.Duration
import app.landscape4.LandscapeView2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import yo.lib.gl.AppGlSurface
import yo.lib.mp.model.YoModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication

/** The daydream, as the dream manager starts it in the program's process (a JVM of its own, as StartTest). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = YoWindowApplication::class)
class DreamStartTest {
    @Test
    fun theDreamShowsTheLandscapeAndATouchEndsIt() {
        val app = RuntimeEnvironment.getApplication()
        // as in StartTest: the emulator path (no Firebase project here) and the libraries' start-up providers
        org.robolectric.shadows.ShadowBuild.setFingerprint("generic/robolectric")
        com.google.firebase.FirebaseApp.initializeApp(app)
        androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        // as the dream manager does: bind the service, attach it, and start the dream activity it asks for
        val intent = Intent(DreamService.SERVICE_INTERFACE)
        val controller = Robolectric.buildService(YoDreamService::class.java, intent).create()
        val service = controller.get()
        var activityIntent: Intent? = null
        ReflectionHelpers.setField(service, "mDreamManager", Proxy.newProxyInstance(IDreamManager::class.java.classLoader, arrayOf(IDreamManager::class.java)) { _, method, args ->
            if (method.name == "startDreamActivity") activityIntent = args[0] as Intent
            null
        })
        val started = object : IRemoteCallback.Stub() { override fun sendResult(data: Bundle?) {} }
        IDreamService.Stub.asInterface(service.onBind(intent)).attach(Binder(), false, false, started)
        shadowOf(Looper.getMainLooper()).idle()
        val dream = Robolectric.buildActivity(DreamActivity::class.java, activityIntent!!).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        var content: ViewGroup? = null
        while ((content?.childCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            content = service.window?.findViewById(R.id.main_content)
        }
        // the daydream's layout holds the landscape's GL surface, whose stage shows the home's landscape
        val surface = content!!.getChildAt(0) as AppGlSurface
        StartTest.runGlThread(surface, surface.renderer, 960, 540)
        val landscape = { runCatching { StartTest.all(surface.renderer.stage) }.getOrDefault(emptyList()).filterIsInstance<LandscapeView2>().firstOrNull { it.isWorldVisible } }
        StartTest.runUntil { landscape() != null }
        println(StringBuilder().also { StartTest.dumpStage(surface.renderer.stage, 0, it) })
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape()!!.requireInfo().id)
        // once its preload has ended, a touch on the landscape ends the dream
        StartTest.runUntil { ReflectionHelpers.getField<daydream.DreamWindow>(service, "win").isStarted() }
        StartTest.runUntil { surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)); dream.isFinishing }
        assertTrue(dream.isFinishing)
    }
}
