package yo.tv

import app.landscape4.LandscapeView2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicBoolean
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** TV mode: the leanback launcher's activity starts the TV screen once the host is ready, with the home's landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "television")
class TvStartTest {
    @Test
    fun startsTheTvScreen() {
        StartTest.prepare()
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val fragment = { activity.supportFragmentManager.findFragmentById(yo.app.R.id.tv_root_fragment) }
        StartTest.runUntil { fragment()?.view != null }
        assertTrue(fragment() is TvRootFragment)
        assertTrue(fragment()!!.requireView().isShown)
        // the TV screen's GL stage: the home's landscape
        val window = { (fragment() as TvRootFragment).rootController }
        val stage = StartTest.runGlThreadIn(activity, 960, 540, window).renderer.stage
        val landscape = { StartTest.all(stage).filterIsInstance<LandscapeView2>().firstOrNull { it.isWorldVisible } }
        StartTest.runUntil { landscape() != null }
        println(StringBuilder().also { StartTest.dumpStage(stage, 0, it) })
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape()!!.requireInfo().id)
        // the preload's end (on the GL thread) starts the TV presentation on the main thread: it adds the dock
        val dock = { fragment()!!.childFragmentManager.findFragmentById(yo.app.R.id.tv_navigation_dock) }
        StartTest.runUntil { dock()?.view != null }
        assertTrue(dock() is NavigationFragment)
        // the presentation then activates the TV screen on the GL thread (TvFragment.activateScreen): the thread lives past it
        val after = AtomicBoolean()
        window().glThreadController.post { after.set(true) }
        StartTest.runUntil { after.get() }
        assertTrue(after.get())
    }
}
