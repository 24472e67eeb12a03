/*
 * Checks RadarFrame on a test landscape. startTrains builds a playing landscape with a station
 * view, gives the view a ChartTransform and a container on a stage, then adds, inits and attaches
 * the part. The tests drive the renderer's frame timer by hand to follow one train through its
 * states, and to compare a carriage's colour transform with the context's air colour at the
 * carriage's distance.
 */
package station

import app.color.ColorVectors
import app.gl.ChartTransform
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.testContext
import app.train.Carriage
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class RadarFrameTest {
    @Test
    fun aTrainCrossesStopsAtThePlatformAndTheNextComesFromTheOtherSide() {
        val trains = startTrains(ChartTransform())
        val view = trains.landscape!!.getView()
        val timer = trains.landscape!!.context.renderer.frameTimer

        val first = trains.getTrain()!!
        assertEquals(2, first.direction)
        assertTrue(first.x < 0f)
        // Frames of 50 ms are advanced until the train reaches state 3, the state in which it is
        // checked standing centred.
        while (first.state != 3) timer.update(50)
        // It stands centred on the platform (the middle of the view).
        assertEquals(view.width2 / 2f + first.getLength() / 2f, first.x, 0.01f)
        while (trains.getTrain() === first) timer.update(50)
        assertNull(trains.getTrain())
        // The train is gone once its rear end, x minus its length, has passed maxX.
        assertTrue(first.x - first.getLength() > first.maxX)
        // After the pause, a new train comes with direction 1, opposite to the first train's 2.
        timer.update(RadarFrame.PAUSE_MS + 50)
        assertEquals(1, trains.getTrain()!!.direction)
    }

    @Test
    fun aCarriageTakesTheAirAtItsDistanceInMetres() {
        // The station's projection: its focal comes out negative; its scale factor is pixels a metre.
        val transform = ChartTransform()
        transform.setPerspective(2083.7083f, 1415.4166f, 2099.8333f, 1393.9166f)
        transform.scaleFactor = 13f
        val trains = startTrains(transform)
        val context = trains.landscape!!.context
        context.setAir(0xffffff, 1400f)
        val carriage = trains.getTrain()!!.getContainer().children[1] as Carriage
        // 700 m times 13 pixels a metre gives the carriage a world z of 9100.
        carriage.worldZ = 700f * 13f
        carriage.applyColors()

        val expected = ColorVectors.createVector()
        // The expected colour is the context's transform for 700 m of air, the distance that z
        // stands for. Only component 4 is compared.
        context.computeColorTransform(expected, 700f)
        assertEquals(expected[4], carriage.getContainer().getChildByNameOrNull("body")!!.getColorTransform()!![4], 1e-3f)
    }

    private fun startTrains(transform: ChartTransform): RadarFrame {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        landscape.isPlay = true
        val view = LandscapeView(landscape, LandscapeViewInfo(LandscapeInfo("station")))
        view.context = landscape.context
        landscape.setView(view)
        view.setTransition(transform)
        // The station's layers on the stage: the trains part draws into its parent's container.
        val layer = DisplayObjectContainer()
        object : Stage(landscape.context.renderer) {}.addChild(DisplayObjectContainer().also { it.addChild(layer) })
        view.setContainer(layer)
        val trains = RadarFrame()
        trains.setDistance(700f)
        view.addChild(trains)
        trains.landscape = landscape
        trains.init()
        trains.attach()
        return trains
    }
}
