/*
 * Checks, in an attached village, that a move to a navigation node with an offset ends at the
 * node's position plus that offset.
 */
package actor.actions

import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.village.withAttachedVillage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoveActionTest {
    @Test
    fun aMoveToANodeWithAnOffsetEndsAtTheOffsetPoint() = withAttachedVillage { arena, _ ->
        val script = object : ScriptArenaActor("test") {}.also { it.actor = arena.grandpa }
        // With turning off, the expected x is node 2's x plus 30, within 0.01.
        val move = MoveAction(2, Vec2(30f, 0f)).also { it.setTurnEnabled(false) }
        script.processor.runCommand(move)
        assertEquals(arena.navGraph.getNode(2).pos.x + 30f, move.destination.x, 0.01f)
    }
}
