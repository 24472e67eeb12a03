package seating

import app.village.VillagerType

/**
 * Where each villager sits on the village bench: the x offset of the seat from the bench's
 * navigation node (34). The offsets are shown nowhere, so each villager sits at the node itself.
 */
object SeatOffsets {
    private val offsets: Map<VillagerType, Float> = mapOf(
        VillagerType.GRANDPA to 0f,
        VillagerType.GRANDMA to 0f
    )

    fun getOffsets(): Map<VillagerType, Float> = offsets
}
