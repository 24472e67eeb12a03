package app.village

import app.arena.ArenaActor
import app.scene.walk.VillageMap
import grandma.GrandmaActor
import seating.SeatOffsets

/**
 * The village arena's lines in depth, as its staged shots place actors by them ([VillageScene]):
 * front, middle, back and far. No file gives their depths, so they are the arena's walkable levels,
 * nearest to farthest (the road's edge, the tree, the bench, the backyard: README).
 */
class ArenaInfo(private val map: VillageMap) {
    fun getFrontLine() = ArenaLine(map.aboveRoadLevel.baseY)
    fun getMidLine() = ArenaLine(map.treeLevel.baseY)
    fun getBackLine() = ArenaLine(map.benchLevel.baseY)
    fun getFarLine() = ArenaLine(map.backyardLevel.baseY)
}

class ArenaLine(private val z: Float) {
    fun getZ(): Float = z
}

/** The village bench's seats: each villager's x offset from the bench's node (seating.SeatOffsets). */
class BenchController {
    fun getSeatOffset(actor: ArenaActor): Float =
        SeatOffsets.getOffsets()[if (actor is GrandmaActor) VillagerType.GRANDMA else VillagerType.GRANDPA] ?: 0f
}

/**
 * Stand-in: the arena's props that the staged shots place (the autumn shot's egg). Its skeleton is
 * named nowhere, so it never loads and shows nothing.
 */
class ArenaEffects(arena: VillageArena) {
    private val egg = ArenaActor(arena).also { it.name = "egg" }

    fun getEgg(): ArenaActor = egg
}

/**
 * Stand-in: the arena's particle effect, whose [placement] actor the winter shot places and tints.
 * Its skeleton is named nowhere, so it never loads and shows nothing.
 */
class ArenaParticles(arena: VillageArena) {
    val placement = ArenaActor(arena).also { it.name = "particles" }
}
