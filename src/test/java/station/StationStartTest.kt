package station

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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
        val (main, view) = StartTest.startMainScreen()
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
