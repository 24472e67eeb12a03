package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Depth order in a landscape layer, as [PhysicsActor.updateZOrder] keeps it: a child with a larger
 * z (farther away) sits nearer the start of its container, so that nearer children draw over it.
 */
object ActorLayers {
    /**
     * Adds [dob] before the first visible child that is nearer than it; children without a z are
     * passed over, and a child of the same z stays in front of it.
     */
    @JvmStatic
    fun addChildSorted(container: DisplayObjectContainer, dob: DisplayObject) {
        val z = PhysicsActor.getDobZ(dob)
        for (i in container.children.indices) {
            val child = container.children[i]
            if (!child.isVisible) continue
            val childZ = PhysicsActor.getDobZ(child)
            if (!childZ.isNaN() && z > childZ) {
                container.addChildAt(dob, i)
                return
            }
        }
        container.addChild(dob)
    }
}
