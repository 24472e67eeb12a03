/*
 * Moves an animal to the level requireLevel gives for direction 3 or 4 by queuing a ZTransition to
 * that level's baseY with the current level's appear or disappear animation, then switching the
 * animal's level id in a callback.
 */
package animal

import actor.actions.ZTransition
import app.arena.ArenaLayout.BaseId
import app.arena.InputResult
import report.ErrorReporter
import app.scene.walk.VillageLevel
import script2.Script

class TransitionScript(private val levelDirection: Int) : AnimalWalkScript("transition") {

    override fun resolveActivity(activityId: String) = InputResult.REJECT

    /**
     * Any other direction is an error; the level id changes only after the queued ZTransition, and
     * startActivity runs the pair.
     */
    override fun onEnter() {
        check(animal.villageLevel.levelId !== BaseId.DEFAULT.undefined)
        when (levelDirection) {
            3 -> {
                // Direction 3 is refused on the backyard level, recording the animal before
                // failing.
                check(animal.villageLevel.levelId !== VillageLevel.VillageLevelId.BACKYARD) {
                    ErrorReporter.putString("animal", animal.toString())
                    ErrorReporter.putString("animal.name", animal.name)
                    "up from backyard"
                }
                val upLevel = animal.requireLevel(levelDirection)
                val animSetup = checkNotNull(animal.villageLevel.getAppearAnimation())
                addCommand(ZTransition(animSetup.animName, "motion", upLevel.baseY, animSetup.loop))
                addCallback { applyUpLevel(upLevel, it) }
            }

            4 -> {
                val downLevel = animal.requireLevel(levelDirection)
                // Direction 4 adds a null check naming the level id and animal.
                checkNotNull(downLevel) { "down level is null, levelId=${animal.levelIdValue}, animal=${animal.name}" }
                val animSetup = checkNotNull(animal.villageLevel.getDisappearAnimation())
                addCommand(ZTransition(animSetup.animName, "motion", downLevel.baseY, animSetup.loop))
                addCallback { applyDownLevel(downLevel, it) }
            }

            else -> {
                error("Unexpected direction=$levelDirection")
            }
        }

        startActivity()
    }

    private fun applyUpLevel(level: VillageLevel, it: Script) {
        animal.setLevelId(level.levelId)
    }

    private fun applyDownLevel(level: VillageLevel, it: Script) {
        animal.setLevelId(level.levelId)
    }

}
