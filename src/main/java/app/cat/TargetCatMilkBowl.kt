/*
 * Bench target for the milk bowl. Its z offset comes from MilkBowl, and it has three nodes and
 * keeps the cat's direction. It is enabled only while the bowl is attached and not interactive,
 * and its default script drinks milk.
 */
package app.cat

import animal.BehaviorActivity
import app.arena.ArenaTarget
import app.scene.walk.VillageLevel
import app.village.MilkBowl
import script2.Script

class TargetCatMilkBowl(private val script: CatBaseActivity) :
    BehaviorActivity(VillageLevel.VillageLevelId.BENCH) {

    /**
     * Read from the village on each access, so isEnabled sees the bowl's current state.
     */
    private val catState: MilkBowl
        get() = script.getVillage().getMilkBowl()

    init {

        nodeId = 2
        zOffset = MilkBowl.getZOffset()
        setOffsets(
            arrayOf(2f, 78f)
        )
        setNodes(
            arrayOf(
            ArenaTarget.ArenaTargetNode(1),

                ArenaTarget.ArenaTargetNode(2),
                ArenaTarget.ArenaTargetNode(3, 2),
        ))
        setSnapped(true)
        isActive = true
        setKeepDirection(true)

    }

    override fun isEnabled(): Boolean {
        return catState.isBowlAttached() && !catState.isInteractive()
    }

    override fun createDefault(): Script {
        return CatDrinkMilk()
    }

    override fun toString(): String {
       return "TargetCatMilkBowl"
    }
}
