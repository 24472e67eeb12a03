package animal

import app.arena.ScriptArenaActor
import app.scene.walk.VillageLevel.VillageLevelId
import app.village.withAttachedVillage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StopTargetFinderTest {
    @Test
    fun theCatsStopsOnItsWayToALevelsExitComeToAnEnd() = withAttachedVillage { arena, _ ->
        // The cat on the bench, walking left to the bench's exit up at x -355 (a level's exit has an x and no z).
        val cat = arena.cat
        cat.setLevelId(VillageLevelId.BENCH)
        cat.direction = 1
        cat.worldX = 478f
        val exit = checkNotNull(arena.levels.getLevel(VillageLevelId.BENCH).slots[0])
        val finder = StopTargetFinder(checkNotNull(cat.script as? ScriptArenaActor))
        // As the wander does: the cat walks to each stop made on its way, until none is made and it walks to the exit.
        // A stop is made on one call in ten, so 30 in a row do not come; made on every call, the stops (50 to 2000
        // further on each) pass the exit and run on until the finder throws at x -20000.
        var stops = 0
        while (stops < 30) {
            val stop = finder.findStopTarget(exit) ?: break
            cat.worldX = stop.x
            stops++
        }
        assertTrue("the cat stopped $stops times on its way and stood at x ${cat.worldX}", stops < 30)
    }
}
