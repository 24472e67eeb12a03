/*
 * Queues the commands of a scene in which grandpa feeds the dog, built on AbstractPetFeedScene.
 * onThinkingA fills a GrandpaBase's queue and onThinkingB an AnimalWalkScript's. Both end on a
 * BarrierCommand and then a callback that resets the arena actor and extracts the AI, so each side
 * leaves only after its queued sequence has run.
 */
package app.knitting

import actor.actions.SetModeCommand
import actor.actions.StayCommand
import animal.AnimalWalkScript
import animal.CatPose
import animal.GoTargetScript
import app.arena.ScriptArenaActor
import app.physics2.BarrierCommand
import app.physics2.RunScriptCommand
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import village.dog.behavior.DogActor

class DogEatsSausageScene(grandpa: GrandpaActor, dog: DogActor): AbstractPetFeedScene("dog_eats_sausage", grandpa, dog) {

    init {
        scale = 120f
    }

    /**
     * Sets the mouth slot's attachment on the dog's skeleton, then shows the mouth again.
     */
    fun resetMouth() {
        dog.spineObject.skeleton.setAttachment("mouth", "")
        dog.setMouthVisible(true)
    }

    fun addRunAction() {
        // the scene's run-off callback (createRunCallback) is shown nowhere: nothing to add
    }

    override fun onThinkingA(it: ScriptArenaActor) {
        require(it is GrandpaBase)
        it.addCommand(StayCommand(false))
        // Bit 0 of flags decides the whistle: grandpa whistles before the main sequence only when
        // that bit is clear.
        if ((it.flags and 1) == 0) it.addPlay("dog/whistle")
        addMainSequence(it)
        it.addCommand(BarrierCommand())
        it.addCommand(StayCommand(false))
        it.addCallback { _ -> finishEating(it) }
    }

    override fun onThinkingB(it: ScriptArenaActor) {
        require(it is AnimalWalkScript) { "not ScriptDog, s=" + it }
        it.playPose(CatPose.STAND)
        it.addCommand(SetModeCommand("walk"))
        // Inserting at index 0 puts the return walk ahead of the commands already queued above,
        // including the stand pose and the walk mode.
        it.processor.insertAll(0, listOf(RunScriptCommand(GoTargetScript(ReturnWalk()))))
        addModeSequence(it)
        it.addCommand(BarrierCommand())
        it.addCallback { _ -> finishReturning(it) }
    }

    private fun finishEating(it: ScriptArenaActor) {
        it.arenaActor.reset()
        it.extractAI()
    }

    private fun finishReturning(it: ScriptArenaActor) {
        it.arenaActor.reset()
        it.extractAI()
    }
}
