package yo.tv

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication

/** TV mode: the leanback launcher's activity starts the TV screen once the host is ready. */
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
        // the preload's end (on the GL thread) starts the TV presentation on the main thread: it adds the dock
        yo.wallpaper.TestGlThread.startIn(activity) { (fragment() as TvRootFragment).rootController }
        val dock = { fragment()!!.childFragmentManager.findFragmentById(yo.app.R.id.tv_navigation_dock) }
        StartTest.runUntil { dock()?.view != null }
        assertTrue(dock() is NavigationFragment)
    }
}
