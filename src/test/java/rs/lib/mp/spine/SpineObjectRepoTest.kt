package rs.lib.mp.spine

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage2

@RunWith(RobolectricTestRunner::class)
class SpineObjectRepoTest {
    @Test
    fun aTaskReloadingAfterACancelledOneOwnsTheEntry() {
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable = false
        }
        val manager = RsSpineManager(renderer)
        val repo = manager.spineObjectRepo
        val cancelled = SpineObjectLoadTask(manager, "f", "cat", arrayOf("cat.skel"))
        repo.addTask(cancelled.hash, cancelled)
        cancelled.cancel()
        // the task that loads the data again, as its doInit registers it
        val reloading = SpineObjectLoadTask(manager, "f", "cat", arrayOf("cat.skel"))
        repo.addTask(reloading.hash, reloading)
        // so the repo disposes its texture and later tasks wait for it
        assertSame(reloading, repo.findTask(reloading.hash))
    }
}
