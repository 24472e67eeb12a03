/*
 * Checks the village arena's navigation graph: node 35 lies at (-650, 940), and the path found
 * from node 8 to node 33 passes through node 35 as its last step.
 */
package app.village

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavGraphOverlayTest {
    @Test
    fun arenaWalksTheVillageGraphPastTheStumpToTheWell() {
        val graph = VillageArena().navGraph
        val stump = graph.getNode(35).getPosition()
        assertEquals(-650f, stump.components[0], 0f)
        assertEquals(940f, stump.components[1], 0f)
        assertEquals(listOf(35, 33), graph.findPath(8, 33).takeLast(2))
    }
}
