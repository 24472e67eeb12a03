/*
 * Checks where ActorLayers.addChildSorted places a child among a layer's existing children by
 * pseudoZ. The helper builds named children with a given depth, and the resulting order is
 * compared by name.
 */
package rs.lib.mp.gl.actor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class ActorLayersTest {
    private fun child(name: String, z: Float) = DisplayObjectContainer().apply { this.name = name; pseudoZ = z }

    @Test
    fun aChildIsAddedBehindTheNearerOnesAndInFrontOfTheFartherOnes() {
        val layer = DisplayObjectContainer()
        layer.addChild(child("far", 300f))
        layer.addChild(child("plain", Float.NaN))
        layer.addChild(child("near", 10f))
        ActorLayers.addChildSorted(layer, child("middle", 100f))
        ActorLayers.addChildSorted(layer, child("same", 10f))
        // Middle (100) lands after far (300) and the NaN child but before near (10). Same (10)
        // ties with near and goes after it.
        assertEquals(listOf("far", "plain", "middle", "near", "same"), layer.children.map { it.name })
    }
}
