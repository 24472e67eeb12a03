/*
 * Builds a landscape view whose doInit does nothing and adds a HillsLayer under its root part,
 * then inits and attaches the root. It checks the layer's children: the first two are the two hill
 * parts, the sixth is a snow part at depth 12000, and the second House on the second hill has
 * rooms w1 to w4 in order.
 */
package app.village

import app.landscape4.LandscapeView2
import app.thunder.testContext
import app.window.House
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import seasons.SnowLandscapePart

@RunWith(RobolectricTestRunner::class)
class HillsLayerTest {
    @Test
    fun hillsShowTheirHousesWithARoomForEachWindow() {
        // The empty doInit override turns the view's own setup step into a no-op, so only the
        // parts added below get set up.
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val hills = HillsLayer()
        landscape.rootPart.addChild(hills)
        landscape.rootPart.init()
        landscape.rootPart.attach()

        assertTrue(hills.children[0] is Hill1Landscape)
        assertTrue(hills.children[1] is Hill2Landscape)
        val far = hills.children[5] as SnowLandscapePart
        assertEquals(12000f, far.getOwnZ(), 0f)
        // Index 1 picks the second House among the second hill's children; the filter skips
        // children of any other type.
        val house3 = hills.children[1].children.filterIsInstance<House>()[1]
        assertEquals(listOf("w1", "w2", "w3", "w4"), house3.roomFactory.rooms.map { it.name })
    }
}
