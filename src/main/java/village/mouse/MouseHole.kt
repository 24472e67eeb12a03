/*
 * An arena target at x that starts inactive. Its default script plays "in" for an ENTER hole and
 * "out" otherwise, then finishes for ENTER or waits for EXIT.
 */
package village.mouse

import actor.actions.WaitAction
import app.arena.ScriptArenaActor as ArenaSession
import app.arena.ArenaTarget
import app.arena.FinishTask
import script2.Script

class MouseHole(private val holeDirection: HoleDirection, x: Float) : ArenaTarget(x) {
    companion object {}
    init {
        isActive = false
    }

    fun getHoleDirection(): HoleDirection = holeDirection

    override fun createDefault(): Script {
        return object : ArenaSession("mouseHole") {
            override fun onInit() {
                addPlay(if (getHoleDirection() == HoleDirection.ENTER) "in" else "out")
                addAction(if (getHoleDirection() == HoleDirection.EXIT) WaitAction() else FinishTask())
            }
        }
    }

    enum class HoleDirection {
        ENTER,
        EXIT
    }
}
