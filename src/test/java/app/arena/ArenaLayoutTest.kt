/*
 * Checks BenchLevel's surface height, linear between its end points and clamped outside them, and
 * the layout LevelSet.findNeighbor picks from an array.
 */
package app.arena

import app.scene.walk.BenchLevel
import app.scene.walk.TreeWalkScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ArenaLayoutTest {
    /** The bench level's surface runs from (180, 1090) to (955, 1400); its neighbours are in array order. */
    @Test
    fun surfaceHeightAndNeighbours() {
        val bench = BenchLevel(1090f)
        assertEquals(1090f, bench.getHeightAt(0f), 0.001f)
        // 567.5 is halfway from 180 to 955, so the height is also halfway: (1090 + 1400) / 2 =
        // 1245.
        assertEquals(1245f, bench.getHeightAt(567.5f), 0.001f)
        assertEquals(1400f, bench.getHeightAt(2000f), 0.001f)

        val tree = TreeWalkScene(910f)
        val levels = arrayOf<ArenaLayout>(bench, tree)
        assertSame(tree, LevelSet.findNeighbor(levels, bench.baseId, 4))
        assertNull(LevelSet.findNeighbor(levels, bench.baseId, 3))
    }
}
