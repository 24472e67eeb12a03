/*
 * Gives fixed offsets for the village's grandpa and grandma actors, looked up in the VillagerType
 * table.
 */
package village2

import app.landscape4.LandscapeView
import app.village.VillageLandscape
import app.village.VillagerType
import rs.lib.mp.gl.actor.PhysicsActor

class VillageActorOffsets(private val view: LandscapeView) {
    companion object {
        val offsets = mapOf(
            VillagerType.GRANDPA to -40f,
            VillagerType.GRANDMA to 33f,
        )
    }

    private val landscape = view.landscape as VillageLandscape
    private val village get() = landscape.arena2

    /**
     * Matches by equality against the village's current actors, which are read again on each call.
     * Any other actor throws.
     */
    fun getActorOffset(actor: PhysicsActor): Float {
         if (actor == village.grandpa) return offsets.getValue(VillagerType.GRANDPA)
         if (actor == village.grandma) return offsets.getValue(VillagerType.GRANDMA)
        else {
            error("Unexpected actor")
        }
    }

}
