/*
 * Runs a two-actor scene where the dog lies down and a villager pets it, with the dog on side A
 * and the human on side B. The two fields order the ending. Each B turn spends one pet from
 * remainingPets. The first B turn that finds none left extracts the human's AI and sets
 * pettingDone. The dog's next A turn then extracts the dog instead of queuing another petting
 * round.
 */
package app.knitting

import actor.actions.ExtractAiCommand
import animal.CatPose
import app.arena.ActorPairController
import app.arena.ScriptArenaActor
import app.physics2.BarrierCommand
import app.physics2.DelayAction
import app.village.VillagerType
import grandma.GrandmaBenchScript
import grandpa.GrandpaBench
import village.dog.behavior.DogBaseActivity

/**
 * Dog lies down and grandpa or grandma pets it.
 */
class LyingPettingScene(a: ScriptArenaActor, b: ScriptArenaActor,
                        private val human: VillagerType): ActorPairController(a, b,
    ActorPairController.StartMode.BOTH) {
    private var pettingDone = false
    /**
     * Starting from 1, the first B turn pets (1 to 0) and the second B turn ends the human's part.
     */
    private var remainingPets = 1

    override fun onThinkingA(it: ScriptArenaActor) {
        require(it is DogBaseActivity)
        if (pettingDone) {
            it.processor.add(ExtractAiCommand())
            return
        }
        it.addCommand(BarrierCommand())
        it.addCommand(it.dog.poseActivity(CatPose.LIE))
        it.addCommand(it.PlayAnimationAction(if (human == VillagerType.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        it.addCommand(it.PlayAnimationAction("idle/lie_default"))
        // The pause follows the idle lie animation, so the dog stays lying before the next A turn.
        it.addCommand(DelayAction(1000L))
    }

    override fun onThinkingB(it: ScriptArenaActor) {
        if (remainingPets == 0) {
            it.processor.add(ExtractAiCommand())
            pettingDone = true
            return
        }
        remainingPets--
        it.addCommand(BarrierCommand())
        if (human == VillagerType.GRANDPA) {
            check(it is GrandpaBench)
            it.addCommand(it.PlayAnimAction("bench/pet_dog"))
        } else if (human == VillagerType.GRANDMA) {
            check(it is GrandmaBenchScript)
            it.addCommand(it.BenchActionScript("bench/pet_dog"))
        }
    }
}
