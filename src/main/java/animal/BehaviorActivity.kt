/*
 * Abstract ArenaTarget that sets its village level id on construction and appends that level's
 * name to toString.
 */
package animal

import app.arena.ArenaTarget
import app.scene.walk.VillageLevel

abstract class BehaviorActivity : ArenaTarget {
    constructor(level: VillageLevel.VillageLevelId) {
        setLevelId(level)
    }

    override fun toString(): String {
        return super.toString() + ", TargetScriptAnimal(level=" + getLevelId().getName() + ")"
    }
}
