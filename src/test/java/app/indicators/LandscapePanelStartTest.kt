package app.indicators

import app.landscape4.LandscapeView2
import app.server.LocalServerStart
import app.server.ServersStartTest
import org.junit.Test
import rs.core.RsError
import rs.core.task.Task2
import yo.activity.StartTest
import yo.wallpaper.WallpaperStartTest

/** The wallpaper's landscape panel, online: a content load of the landscape that fails is loaded again by its retry. */
class LandscapePanelStartTest : LocalServerStart() {
    @Test
    fun aFailedContentLoadIsLoadedAgain() {
        StartTest.prepare()
        ServersStartTest.connect()
        val engine = WallpaperStartTest.attachEngine()
        val landscape = { runCatching { StartTest.all(engine.view.stage) }.getOrDefault(emptyList()).filterIsInstance<LandscapeView2>().firstOrNull { it.isWorldVisible } }
        StartTest.runUntil { landscape()?.isAttached() == true && landscape()!!.getContentTask().isFinished }
        var retried = false
        landscape()!!.threadController.post {
            val load = object : Task2() {
                override fun doStart() = errorFinish(RsError("load", "failed"))
                override fun doRetry(isFromError: Boolean) { retried = true; done() }
            }
            load.userCanRetryAfterError = true
            landscape()!!.addContentTask(load)
            load.start()
        }
        // the panel's retry comes 5 s after the error
        StartTest.runUntil { retried }
        check(retried) { "the failed load was not loaded again" }
    }
}
