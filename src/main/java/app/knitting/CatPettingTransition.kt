/*
 * Runs two petting rounds between side A, the CatGrandmaPetScript playing the grandma/pet
 * animations, and side B, the GrandmaBenchScript playing the cat/pet animations. Side A counts the
 * rounds down through remaining. After the last round it queues the end animation and
 * CatPettingEndTask, and on its next think it sets petEnded, which lets side B extract. The
 * call-and-start intro is skipped once the shared phase reaches 2.
 */
package app.knitting

import actor.actions.CommandPlaySound
import actor.actions.ExtractAiCommand
import app.arena.ActorPairController
import app.arena.ScriptArenaActor as ArenaScript
import app.cat.CatGrandmaPetScript
import app.physics2.BarrierCommand
import grandma.GrandmaBenchScript
import script2.Script

/**
 * Transition: grandma pets a cat on her lap.
 */
class CatPettingTransition(
    a: ArenaScript,
    b: ArenaScript
) : ActorPairController(a, b, ActorPairController.StartMode.BOTH) {

    private var petEnded : Boolean = false
    /**
     * Only side A decrements this, before queuing a round. Side B reads it to decide whether to
     * add its end animation.
     */
    private var remaining = 2
    /**
     * Both sides increment phase after their intro. For example, if A's first think runs before
     * B's, phase goes 0 to 1 to 2, and both second rounds skip the intro.
     */
    private var phase = 0

    override fun onPrepare() {
        val o1 = scriptA
        check(o1 is CatGrandmaPetScript)
        // The cat is detached here, so the intro's attachToPet starts from a detached state.
        if (o1.isAttachedToPet()) o1.detachFromPet()

        val o2 = scriptB
        check(o2 is GrandmaBenchScript)
        o2.view.setPseudoZ(Float.NaN)
    }

    override fun onThinkingA(s: ArenaScript) {
        require(s is CatGrandmaPetScript)

        if (remaining == 0) {
            s.processor.add(ExtractAiCommand())
            petEnded = true
            return
        }

        // pet cat
        fun petCat() {
            --remaining

            // softly call cat
            if (phase == 2) {
                // skip
            }
            else {
                s.attachToPet()
                s.addAction(BarrierCommand())
                s.addAnimation("grandma/pet/call_cat")
                s.addAction(BarrierCommand())
                val cmd = CommandPlaySound("core/cat-01")

                cmd.setSoundId(500)
                cmd.setVolume(0.1f)

                s.addAction(cmd)
                // start petting
                s.addAnimationAndWait("grandma/pet/start")

                ++phase
            }
            s.addAction(BarrierCommand())

            // pet cat
            val cmd = CommandPlaySound("village/cat_purr_long.ogg")

            cmd.setSoundId(500)
            s.addAction(cmd)

            s.addAnimationAndWait("grandma/pet/pet_cat")

            if (remaining == 0) {
                s.addAction(BarrierCommand())
                s.addAnimationAndWait("grandma/pet/end")

                s.addScript(CatPettingEndTask(s))
            }
        }
        petCat()
    }

    override fun onThinkingB(s: ArenaScript) {
        check(s is GrandmaBenchScript)

        if (petEnded) {
            s.processor.add(ExtractAiCommand())
            return
        }


        // pet cat
        fun petCat() {
            // call cat
            if (phase == 2) {
                // skip
            }
            else {
                // Side B's pseudo depth is set to the Y coordinate of navigation point 34 plus 64.
                s.view.setPseudoZ(s.navigation.getPoint(34)
                    .getPosition().getCoordinates()[1] + 65f - 1);

                s.addAction(BarrierCommand())

                s.addAnimationAndWait("cat/pet/call")
                s.addAction(BarrierCommand())

                s.addAnimationAndWait("cat/pet/start")
                ++phase
            }
            s.addAction(BarrierCommand())

            s.addAnimationAndWait("cat/pet/default")

            if (remaining == 0) {
                // end petting
                s.addAction(BarrierCommand())

                s.addAnimationAndWait("cat/pet/end")
            }
        }
        petCat()
    }

    /**
     * Runs once and finishes inside onStart. It detaches the cat and shifts it on screen by minus
     * the pet position's X times the screen scale. For example, an X of 30 at scale 2 moves the
     * cat 60 pixels left.
     */
    class CatPettingEndTask(
        private val petScript: ArenaScript
    ) : Script() {
        override fun onStart() {
            (petScript as CatGrandmaPetScript).detachFromPet()
            val cat = petScript.getArenaActor()
            val delta = -CatGrandmaPetScript.getCatPosition().getCoordinates()[0]

            cat.screenX = cat.screenX + delta * cat.getScreenScale()
            cat.playAnimation("idle/default")
            finish()
        }

    }
}
