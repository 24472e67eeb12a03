/*
 * Tree target for fishing. Its offsets depend on the season read once at construction: winter
 * gives z offset -42 and offsets -130 and 0, other seasons -10 and -140 and 0. It is enabled only
 * while the arena state has a fishing event.
 */
package app.cat

import animal.BehaviorActivity
import app.arena.ArenaTarget
import app.scene.walk.VillageLevel
import script2.Script

class TargetCatTree(private val script: CatBaseActivity) :
    BehaviorActivity(VillageLevel.VillageLevelId.TREE) {

    init {
        val spec = script.arenaActor.getContext().season.id

        setNodeId(18)
        zOffset = if (spec == "winter") -42f else -10f
        offsets = (
            if (spec == "winter") arrayOf(-130f, 0f) else arrayOf(
                -140f,
                0f
            )
        )
        setDirection(2)
        nodes = (arrayOf(
            ArenaTarget.ArenaTargetNode(1)
        ))
        snapped = true
        isActive = true
    }

    override fun isEnabled(): Boolean {
        return script.arenaActor.arenaState.hasEventOfType("fishing")
    }

    override fun createDefault(): Script {
        return CatFishingScript()
    }
}
