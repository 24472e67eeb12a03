/*
 * Steps a LyingPettingScene by hand, without a Robolectric runner, to check in which order grandma
 * and the dog get their commands.
 */
package app.knitting

import actor.actions.ExtractAiCommand
import app.physics2.BarrierCommand
import app.village.VillagerType
import grandma.GrandmaBenchScript
import org.junit.Assert.assertEquals
import org.junit.Test
import village.dog.behavior.DogBaseActivity

class LyingPettingSceneTest {
    @Test
    fun theDogLeavesOnlyAfterGrandmaHasPettedIt() {
        val dog = object : DogBaseActivity() {}
        val grandma = GrandmaBenchScript()
        val scene = LyingPettingScene(dog, grandma, VillagerType.GRANDMA)

        // Grandma's first step queues a barrier and then her bench action; her second step appends
        // an ExtractAiCommand at the end of the queue.
        scene.onThinkingB(grandma)
        assertEquals(listOf(BarrierCommand::class, GrandmaBenchScript.BenchActionScript::class),
            grandma.processor.getQueue().map { it::class })
        scene.onThinkingB(grandma)
        assertEquals(ExtractAiCommand::class, grandma.processor.getQueue().last()::class)

        // The dog is stepped only after grandma's two steps, and its queue then holds just one
        // ExtractAiCommand.
        scene.onThinkingA(dog)
        assertEquals(listOf(ExtractAiCommand::class), dog.processor.getQueue().map { it::class })
    }
}
