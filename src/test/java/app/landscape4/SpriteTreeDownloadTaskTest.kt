/*
 * Checks that two sprite tree downloads started while a FileTaskRunner purge is running both go on
 * once the purge ends. A ManualTask is handed to the runner as the purge. Both downloads are
 * started and the main looper is drained, then the purge is marked done and the looper drained
 * again. Each download's first child, a MainThreadTask, is then expected to hold a target with two
 * children.
 */
package app.landscape4

import android.os.Looper
import app.util.AppContextHolder
import app.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import rs.core.file.FileTaskRunner
import rs.core.task.ManualTask
import rs.core.task.MainThreadTask
import rs.core.task.Task2
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class SpriteTreeDownloadTaskTest {
    @Test
    fun twoDownloadsWaitingForOnePurgeBothGoOnAfterIt() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // The runner is one for the process: forget what earlier tests of this JVM left in it.
        synchronized(FileTaskRunner) {
            // The three fields are reset while holding the runner's own monitor, so any code that
            // synchronizes on it never sees them half reset.
            ReflectionHelpers.getField<HashSet<Task2>>(FileTaskRunner, "runningTasks").clear()
            ReflectionHelpers.setField(FileTaskRunner, "purgeTask", null)
            ReflectionHelpers.setField(FileTaskRunner, "isPurgeStarting", false)
        }
        // The stage owner is never rendered and uses the clock's thread controller, so the
        // landscape can get a stage without real drawing.
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable = false
            init { threadController = Clock.threadController() }
        }
        renderer.stage = object : Stage(renderer) {}
        // doInit does nothing, so the landscape starts no loading of its own.
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.stage = renderer.stage
        landscape.setInfo(LandscapeInfo("com.yowindow.village"))
        val purge = ManualTask()
        FileTaskRunner.execute(purge)
        // The two tasks differ only in their second argument.
        val tasks = listOf("a", "b").map { SpriteTreeDownloadTask(landscape, it, 0, "http://localhost:1", "test") }
        tasks.forEach { it.start() }
        // The looper is drained before done() so both tasks have reached their wait on the purge.
        shadowOf(Looper.getMainLooper()).idle()

        purge.done()
        shadowOf(Looper.getMainLooper()).idle()
        // Each load has gone on from the purge to its zip download.
        val loads = tasks.map { (it.children[0] as MainThreadTask).getTarget()!! }
        assertEquals(listOf(2, 2), loads.map { it.children.size })
        // Both tasks are cancelled so none of their work keeps running into later tests in the
        // same JVM.
        tasks.forEach { it.cancel() }
    }
}
