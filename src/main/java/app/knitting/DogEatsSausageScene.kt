package app.knitting

import actor.actions.SetModeCommand
import actor.actions.StayCommand
import animal.AnimalWalkScript
import animal.CatPose
import animal.GoTargetScript
import app.arena.ScriptArenaActor
import app.physics2.BarrierCommand
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import village.dog.behavior.DogActor

class DogEatsSausageScene(grandpa: GrandpaActor, dog: DogActor): AbstractPetFeedScene("dog_eats_sausage", grandpa, dog) {

    init {
        scale = 120f
    }

    /**
     * Makes the mouth visible again after feeding.
     */
    override fun resetMouth() {
        dog.skeleton.setAttachment("mouth", "")
        dog.mouthVisible = true
    }

    override fun addRunAction() {
        addCallback(createRunCallback())
    }

    override fun onThinkingA(it: ScriptArenaActor) {
        require(it is GrandpaBase)
        it.addCommand(StayCommand(false))
        // The whistle is skipped when bit 0 of flags is set.
        if ((it.flags and 1) == 0) it.playAnim("dog/whistle")
        addMainSequence(it)
        // Grandpa waits at the barrier until the main sequence is done, then holds position before
        // handing control back.
        it.addCommand(BarrierCommand())
        it.addCommand(StayCommand(false))
        it.callback { _ -> finishEating(it) }
    }

    override fun onThinkingB(it: ScriptArenaActor) {
        require(it is AnimalWalkScript) { "not ScriptDog, s=" + it }
        it.playPose(CatPose.STAND)
        it.addCommand(SetModeCommand("walk"))
        // The walk back is put at the front so the dog returns before the mode sequence runs.
        it.addCommandFirst(GoTargetScript(ReturnWalk()))
        addModeSequence(it)
        it.addCommand(BarrierCommand())
        it.callback { _ -> finishReturning(it) }
    }

    private fun finishEating(it: ScriptArenaActor) {
        it.arenaActor.resetState()
        it.extractAI()
    }

    private fun finishReturning(it: ScriptArenaActor) {
        it.arenaActor.resetState()
        it.extractAI()
    }
}
