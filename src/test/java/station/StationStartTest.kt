package station

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The Station (in its trial days) as the location's landscape, picked on the main screen: a train crosses it, stopping at the platform. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class StationStartTest {
    @Test
    fun aTrainCrossesTheStation() {
        StartTest.log()
        StartTest.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartTest.runUntil { activity.findViewById<View>(yo.app.R.id.main_content) != null }
        val main = activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as app.navigation.MainFragment
        val surface = { runCatching { (main.win.getPreloadTask() as app.startup.MainPreloadTask).glSurfaceView }.getOrNull() }
        StartTest.runUntil { surface() != null }
        val view = surface()!!
        StartTest.runGlThread(view, view.renderer, 480, 800)
        fun onStage(): Set<Class<*>> = runCatching { StartTest.all(view.renderer.stage).filter { it.isWorldVisible }.map<DisplayObject, Class<*>> { it.javaClass }.toSet() }.getOrDefault(emptySet())
        StartTest.runUntil { main.win.isStarted() && app.timeline.TimeBar::class.java in onStage() && app.waitscreen.WaitScreen::class.java !in onStage() }
        // the Station as the location's landscape, as the landscapes' screen picks it
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.station")
        val station = { runCatching { main.win.glView.screen.landscapeNest.landscape as? StationLandscape }.getOrNull() }
        val train = { station()?.takeIf { it.isWorldVisible }?.trainsPart?.getTrain()?.takeIf { it.isWorldVisible } }
        StartTest.runUntil { train() != null }
        val screen = StringBuilder()
        StartTest.dumpStage(view.renderer.stage, 0, screen)
        println(screen)
        val first = checkNotNull(train())
        val from = first.x
        // it comes in, stands at the platform, and goes on out of the screen
        StartTest.runUntil { first.state == 3 }
        assertEquals(3, first.state)
        assertTrue(first.x != from)
        repeat(3) { StartTest.runUntil { station()!!.trainsPart.getTrain() !== first } }
        assertTrue(station()!!.trainsPart.getTrain() !== first)
        assertTrue(first.x - first.getLength() > first.maxX)
    }
}
