package village.mouse

import app.village.withAttachedVillage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MouseSpawnerTest {
    @Test
    fun theVillageArenasMouseComesOutOfItsHole() = withAttachedVillage { arena, renderer ->
        assertTrue(arena.mice.attached)
        // The spawner's timer comes due within fifty minutes (a 1% chance a minute): its mouse enters the arena's actors
        // at its hole, shown, running its session (which waits for the mouse's skeleton: README).
        fun mouse() = arena.getContainer().children.firstOrNull { it is Mouse } as Mouse?
        var seconds = 0
        while (mouse() == null && seconds++ < 3000) renderer.ticker.update(1000L)
        val mouse = checkNotNull(mouse())
        assertTrue(mouse.isVisible && mouse.script is MouseSession && !mouse.worldX.isNaN())
    }
}
