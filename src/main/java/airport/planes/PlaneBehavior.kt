/*
 * Base for timed plane scripts; it keeps the target plane and reads that plane's physics actor on
 * each access.
 */
package airport.planes

import rs.lib.mp.gl.actor.PhysicsActor
import script2.TimerScript

abstract class PlaneBehavior(plane: PlaneView) : TimerScript() {
    @JvmField
    var plane: PlaneView = plane

    val actor: PhysicsActor
        get() = this.plane.getActor()
}
