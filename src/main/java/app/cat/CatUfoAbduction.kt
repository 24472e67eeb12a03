package app.cat

import actor.actions.CommandGo
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.arena.WaitForControlReleaseTask
import app.physics2.BarrierCommand as WaitCommand
import app.ufo.AbductionActivity
import app.ufo.AbductionPhase
import app.ufo.Ufo
import app.ufo.UfoActivity
import app.util.DirectionUtil
import kotlin.random.Random

class CatUfoAbduction(ufo: Ufo, private val cat: CatActor) : app.ufo.AbductionPhase(ufo, cat) {
    class CatUfoAbductionFactory : AbductionActivity("catUfoAbduction") {
        override fun createAbductionPhase(): CatUfoAbduction =
                CatUfoAbduction(ufo, actor as CatActor)
    }

    companion object

    private var abduction = false

    /**
     * Each script resolves its own folder: the Ufo plays under "abduction/cat", the cat under
     * "scene/ufo", e.g. "scene/ufo/loop".
     */
    private fun animationName(actor: ArenaActor, suffix: String): String {
        val interior = when (actor) {
            is Ufo -> "abduction/cat"
            is CatActor -> "scene/ufo"
            else -> throw IllegalStateException("Unexpected actor ${actor.name}")
        }
        return interior + "/" + suffix
    }

    override fun onReset() {
        // NaN is the untinted value here; the UFO script sets 1f when the beam starts.
        cat.tint = Float.NaN
        super.onReset()
    }

    override fun onPrepare() {
        ufo.direction = cat.direction
        // Decided once per run; both scripts read this flag, so the UFO and cat sides stay in step
        // on whether the cat is taken.
        abduction = Random.nextBoolean()
        if (abduction) {
            // Only an abduction claims the cat, and it must not already be busy; a second claim
            // fails here.
            check(!cat.busyProperty.value)
            cat.busyProperty.value = true
        }
    }

    override fun buildUfoScript(s: ScriptArenaActor) {
        require(s is UfoActivity)
        val f = s.arenaActor

        s.addCommand(WaitCommand())
        s.act { cat.tint = 1f }
        s.playAnimation(animationName(f, "start"))
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, "loop"))
        s.addCommand(WaitCommand())
        // Both scripts pick the same final clip from the shared flag, so their animations end
        // together.
        s.playAnimation(animationName(f, if (abduction) "abduction" else "end"))
        if (abduction) {
            s.addCommand(PhaseAnimation("end", target))
        }
        s.act {
            s.arenaActor.finish()
            s.extractAI()
        }
    }

    override fun buildAbductionScript(s: ScriptArenaActor) {
        require(s is AbductionActivity)
        val f = s.arenaActor
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, "start"))
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, "loop"))
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, if (abduction) "abduction" else "end"))

        if (abduction) {
            s.act {
                cat.hidden = false
                cat.paused = true
                cat.isVisible = false
            }
            // Keeps the taken cat's script alive until control is released.
            s.addTask(WaitForControlReleaseTask())
        } else {
            s.act {
                // On escape the cat turns away from the UFO's facing.
                cat.direction = DirectionUtil.mirrorDirection(f.direction)

                cat.setBaseAnimation("run")
                cat.forceDirection = false

                // Steps the cat six units, scaled by projection, in its new facing before it runs
                // off.
                cat.worldX += cat.directionSign * 6f * cat.projectedScale

                cat.tint = Float.NaN
            }
            val go = CommandGo()
            go.endAtTarget = true
            s.addCommand(go)
        }

        s.act {
            s.arenaActor.finish()
            s.extractAI()
        }
    }
}
