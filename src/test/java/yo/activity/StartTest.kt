package yo.activity

import android.view.View
import android.view.ViewGroup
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
import java.time.Duration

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

        /** The host gets ready on its own threads: runs the main looper until [done] (30 s at most). */
        @JvmStatic
        fun runUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
        }
    }

    @Test
    fun startsTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is YoWindowApplication)
        prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runUntil { activity.findViewById<View>(yo.app.R.id.main_content) != null }
        val screen = StringBuilder()
        dump(activity.window.decorView, 0, screen)
        println(screen)
        assertTrue(activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) is app.navigation.MainFragment)
        assertTrue(activity.findViewById<View>(yo.app.R.id.main_content).isShown)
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
