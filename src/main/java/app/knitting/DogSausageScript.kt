/*
 * Builds queued animation scripts for a grandpa-and-dog feeding scene, with grandpa and the dog
 * taking turns by the parity of the shared count. On the first step grandpa only queues a whistle,
 * and the dog only queues an idle walk and a sit. On each later step onEvenStep rolls a random
 * mood, and both sides then queue the same mood animation chain from playMoodAnimations. When the
 * mood is GOOD_BOY, they also queue petting and a raised-then-lowered dog. Once any roll gives
 * GOOD_BOY, flagged is set and both sides also queue a stand-up.
 */
package app.knitting

import app.animation.SpineActor
import app.arena.ScriptArenaActor
import app.physics2.BarrierCommand as ResetCommand
import app.random.RandomSource
import script2.Script
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import rs.core.severe
import village.dog.behavior.DogActor
import village.dog.behavior.DogBaseActivity
import animal.CatPose as DogPose

/**
 * Feed-the-dog interaction implemented using script-driven state machine.
 */
class DogSausageScript(
    grandpa: GrandpaActor,
    dog: DogActor
) : AbstractPetFeedScene("dog_eats_sausage", grandpa, dog) {

    companion object {
        /**
         * Vertical offset from placeZ: raiseDog puts the dog at placeZ + 1.0 and lowerDog at
         * placeZ − 1.0, so the two heights differ by 2.0.
         */
        private const val DOG_HEAD_OFFSET = 1.0f
    }

    /**
     * IDLE is the starting value and queues nothing; the other two values are only ever picked by
     * onEvenStep.
     */
    enum class DogMood { IDLE, GOOD_BOY, BAD_BOY }

    private var mood = DogMood.IDLE

    init {
        scale = StickPlayBehavior.baseX
    }

    fun onDispose() {
        // nothing extra
    }

    private fun raiseDog(it: Script) { dog.worldZ = placeZ + DOG_HEAD_OFFSET }
    private fun lowerDog(it: Script) { dog.worldZ = placeZ - DOG_HEAD_OFFSET }


    /**
     * Queues a reset, then start, wait and an eat clip under a base path chosen from the acting
     * actor's name; BAD_BOY also appends an angry clip after bad_eat. For example, on grandpa's
     * script in GOOD_BOY this queues dog/sugar/start, dog/sugar/wait and dog/sugar/good_eat.
     */
    private fun playMoodAnimations(s: ScriptArenaActor) {
        val targetAnimBase = resolveSugarTarget(s.arenaActor)
        when (mood) {
            DogMood.GOOD_BOY -> {
                s.add(ResetCommand())
                s.addPlay("$targetAnimBase/start")
                s.addPlay("$targetAnimBase/wait")
                s.addPlay("$targetAnimBase/good_eat")
            }
            DogMood.BAD_BOY -> {
                s.add(ResetCommand())
                s.addPlay("$targetAnimBase/start")
                s.addPlay("$targetAnimBase/wait")
                s.addPlay("$targetAnimBase/bad_eat")
                s.addPlay("$targetAnimBase/ded_angry")
            }
            DogMood.IDLE -> {
                // no-op for now
            }
        }
    }

    /**
     * Maps the actor name grandpa to dog/sugar and dog to grandpa/sugar; getValue throws
     * NoSuchElementException for any other name.
     */
    private fun resolveSugarTarget(p: SpineActor): String {
        val map = mapOf(
            "grandpa" to "dog/sugar",
            "dog" to "grandpa/sugar"
        )
        return map.getValue(p.requireName())
    }



    /* ---------------------------------------------------------------------
     * GRANDPA SIDE
     * ------------------------------------------------------------------ */
    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is GrandpaBase)
        // Grandpa acts only when count is odd and bumps it to even, which hands the next turn to
        // the dog side.
        if (count % 2 == 0) {
            return
        }
        count++
        if (stepIndex == 0) {
            addWhistle(s)
            return
        }

        // In GOOD_BOY the petting clip is queued after playMoodAnimations, so it follows the full
        // eat chain.
        playMoodAnimations(s)
        if (mood == DogMood.GOOD_BOY) {
            s.add(ResetCommand())
            s.addPlay("dog/stick_play/pet_1")
        }

        if (flagged) {
            addStandUp( s)
        }
    }

    /* ---------------------------------------------------------------------
     * DOG SIDE
     * ------------------------------------------------------------------ */
    override fun onThinkingB(s: ScriptArenaActor) {
        // A script that is not a DogBaseActivity is logged through severe and rejected with
        // IllegalArgumentException.
        val dog1 = s as? DogBaseActivity ?: run {
            severe("not ScriptDog, s=$s")
            throw IllegalArgumentException(Unit.toString())
        }



        // The dog acts only when count is even and makes it odd, so its turns alternate with
        // grandpa's.
        if (count % 2 != 0) {
            return
        }
        count++

        if (stepIndex == 0) {
            addIdleWalk(dog1)
            dog1.add(dog1.dog.poseActivity(DogPose.SIT))
            return
        }
        // The raise is queued through addCallback rather than assigned now; in GOOD_BOY a matching
        // lowerDog callback is queued before the stand pose.
        s.addCallback { raiseDog(it) }
        dog1.add(dog1.dog.poseActivity(DogPose.SIT))
        playMoodAnimations(s)


        if (mood == DogMood.GOOD_BOY) {
            s.addCallback { lowerDog(it) }
            dog1.add(dog1.dog.poseActivity(DogPose.STAND))
            s.add(ResetCommand())
            s.addPlay("human/pet/pet_1")
        }

        if (flagged) {
            addStandUp( s)
        }

    }



    /* ---------------------------------------------------------------------
     * DECISION SIGNAL
     * ------------------------------------------------------------------ */
    override fun onEvenStep() {
        if (stepIndex > 0) {
            // Each step after the first rolls again at 50/50 from nextFloat. flagged is only ever
            // set to true here, so a single GOOD_BOY roll keeps the stand-up in every later turn.
            mood = if (RandomSource.nextFloat() < 0.5f) DogMood.GOOD_BOY else DogMood.BAD_BOY
            if (mood == DogMood.GOOD_BOY) {
                flagged = true
            }
         }
    }
}
