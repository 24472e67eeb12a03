/*
 * Checks two steps of the hand-off between the cat's fishing script and grandpa's fishing scene,
 * each run inside an attached village arena. One test drives the cat's side through onThinkingA
 * and reads where the queued CommandGo sends the cat. The other drives grandpa's side through
 * onThinkingB and checks that the first command queued for him is a barrier wait.
 */
package app.knitting

import actor.actions.CommandGo
import app.cat.CatFishingScript
import app.geometry.Vec2
import app.physics2.BarrierCommand
import app.village.withAttachedVillage
import grandpa.GrandpaFishingScene
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FishingSleepTransitionTest {
    @Test
    fun theBustedCatFleesAwayFromGrandpaOnItsLeft() = withAttachedVillage { arena, _ ->
        // Grandpa sits to the cat's left, the cat faces him (direction 1).
        val cat = arena.cat
        cat.direction = 1
        // Grandpa is placed 150 units to the left of the cat, so fleeing away from him must give a
        // target x greater than the cat's own.
        arena.grandpa.worldX = cat.worldX - 150f
        val script = CatFishingScript().also { it.actor = cat }
        val fishing = GrandpaFishingScene().also { it.actor = arena.grandpa }
        FishingSleepTransition(script, fishing).onThinkingA(script)
        val flee = script.processor.getQueue().first { it is CommandGo }
        // The destination is read by reflection, so this test depends on CommandGo keeping a field
        // with exactly this name.
        val target = CommandGo::class.java.getDeclaredField("destination").apply { isAccessible = true }.get(flee) as Vec2
        assertTrue("the cat at x ${cat.worldX} flees to x ${target.x}", target.x > cat.worldX)
    }

    @Test
    fun grandpaWaitsAtTheBarrierForTheCatBeforeWaking() = withAttachedVillage { arena, _ ->
        val script = CatFishingScript().also { it.actor = arena.cat }
        val fishing = GrandpaFishingScene().also { it.actor = arena.grandpa }
        FishingSleepTransition(script, fishing).onThinkingB(fishing)
        // Only the head of grandpa's queue is checked, so whatever follows the barrier is left
        // open.
        assertEquals(BarrierCommand::class, fishing.processor.getQueue().first()::class)
    }
}
