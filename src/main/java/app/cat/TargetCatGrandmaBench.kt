/*
 * Bench target with fixed node, offset and direction settings. It is enabled only while a
 * grandma_bench event is on the script's event bus, and its default script is the grandma petting
 * scene.
 */
package app.cat

import animal.BehaviorActivity
import app.arena.ArenaTarget
import app.scene.walk.VillageLevel
import script2.Script

class TargetCatGrandmaBench(private val script: CatBaseActivity) :
    BehaviorActivity(VillageLevel.VillageLevelId.BENCH) {
    init {
        setNodeId(34)
        zOffset = 40f
        offsets = arrayOf(0f, 97.5f)
        setDirection(1)
        nodes = arrayOf(ArenaTarget.ArenaTargetNode(1))
        snapped = true
        isActive = true
    }

    override fun isEnabled(): Boolean {
        return script.eventBus.hasEventOfType("grandma_bench")
    }

    override fun createDefault(): Script {
        return CatGrandmaPetScript()
    }
}
