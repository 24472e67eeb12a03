package app.knitting

import actor.actions.ExitCommand
import app.cat.CatIdleScript
import app.physics2.CallbackCommand
import app.physics2.RunScriptCommand
import app.village.withAttachedVillage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatPlaySceneTest {
    @Test
    fun theCaughtCatRunsOffAndEmptiesItsMouthBeforeItExits() = withAttachedVillage { arena, _ ->
        val scene = CatPlayScene(arena.grandma, arena.cat)
        val script = CatIdleScript().also { it.actor = arena.cat }
        val queue = script.processor.getQueue()
        // The cat's turns until a catch comes (from step 4 on, one step in ten).
        while (queue.none { it is ExitCommand }) {
            queue.clear()
            scene.onThinkingB(script)
        }
        // The commands ahead of the catch callback have run; the callback runs now.
        while (queue.first() !is CallbackCommand) queue.removeFirst()
        script.processor.runCommand(queue.removeFirst())
        assertEquals(listOf(RunScriptCommand::class, CallbackCommand::class, ExitCommand::class, CallbackCommand::class),
            queue.map { it::class })
    }
}
