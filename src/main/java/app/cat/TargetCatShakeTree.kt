/*
 * Tree target for shaking the tree, with two nodes and fixed offsets. isEnabled always returns
 * true, so whether it is offered is decided by the tree_shake, chance and movement checks in
 * CatWanderScript.
 */
package app.cat

import animal.BehaviorActivity
import app.arena.ArenaTarget
import app.scene.walk.VillageLevel
import script2.Script

class TargetCatShakeTree(private val script: CatBaseActivity) :
    BehaviorActivity(VillageLevel.VillageLevelId.TREE) {
    init {
        setNodeId(8)
        zOffset = -3f
        offsets = arrayOf(
            -132f,
            -10f
        )
        nodes = arrayOf(
            ArenaTarget.ArenaTargetNode(1, 2),
            ArenaTarget.ArenaTargetNode(2, 1))
        snapped = true
        isActive = true
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun createDefault(): Script {
        return CatOnTreeScript()
    }
}
