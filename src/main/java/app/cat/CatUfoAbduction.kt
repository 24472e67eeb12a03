/*
 * Scripts the cat's part in a UFO abduction; the nested factory builds it with the activity's UFO
 * and cat. onInject copies the cat's facing to the UFO and tosses a coin for whether the cat is
 * taken. Both think hooks queue start, loop and abduction-or-end animations between barrier
 * commands, then reset the actor's activity and extract the AI; onThinkingB also hides a taken cat
 * or sends a spared one running off.
 */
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
     * Picks the animation folder by the actor's type, e.g. a Ufo with suffix "loop" gives
     * "abduction/cat/loop"; any other actor type throws.
     */
    private fun animationName(actor: ArenaActor, suffix: String): String {
        val interior = when (actor) {
            is Ufo -> "abduction/cat"
            is CatActor -> "scene/ufo"
            else -> throw IllegalStateException("Unexpected actor ${actor.name}")
        }
        return interior + "/" + suffix
    }

    override fun onPrepare() {
        cat.setTint(Float.NaN)
        super.onPrepare()
    }

    override fun onInject() {
        ufo.direction = cat.direction
        abduction = Random.nextBoolean()
        if (abduction) {
            // Only a cat that is not already busy can be taken; a busy one fails this check.
            check(!cat.busyProperty.value)
            cat.busyProperty.value = true
        }
    }

    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is UfoActivity)
        val f = s.arenaActor

        s.addCommand(WaitCommand())
        s.addCallback { cat.setTint(1f) }
        s.playAnimation(animationName(f, "start"))
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, "loop"))
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, if (abduction) "abduction" else "end"))
        if (abduction) {
            // Only a taken cat gets the extra end phase animation.
            s.addCommand(PhaseAnimation("end", phase))
        }
        s.addCallback {
            s.arenaActor.resetActivity()
            s.extractAI()
        }
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is AbductionActivity)
        val f = s.arenaActor
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, "start"))
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, "loop"))
        s.addCommand(WaitCommand())
        s.playAnimation(animationName(f, if (abduction) "abduction" else "end"))

        if (abduction) {
            s.addCallback {
                cat.isVisible = true
                cat.isPlay = false
                cat.isVisible = false
            }
            // Keeps the taken cat's script alive until control is released; the release lets the paused cat play on, so its
            // script goes on (paused, it would never take its next step)
            s.add(app.physics2.RunScriptCommand(WaitForControlReleaseTask()) { cat.isPlay = true })
        } else {
            s.addCallback {
                cat.direction = DirectionUtil.mirrorDirection(f.direction)

                cat.baseAnimation = "run"
                cat.isDirectionForced = false

                // Steps the cat 6 units, scaled by screen scale, along its new facing, e.g. 12 at
                // scale 2 with a sign of 1.
                cat.worldX += cat.directionSign * 6f * cat.getScreenScale()

                cat.setTint(Float.NaN)
            }
            // A spared cat runs off, the go command ending once it reaches its target.
            val go = CommandGo()
            go.setEndAtTarget(true)
            s.addCommand(go)
        }

        // Both outcomes end the same way as onThinkingA.
        s.addCallback {
            s.arenaActor.resetActivity()
            s.extractAI()
        }
    }
}
