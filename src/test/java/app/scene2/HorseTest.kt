/*
 * Builds a horse on a stub arena and landscape, then checks what getAnimationAngle returns at
 * points of the walk-stop animation and of a one-step idle, with walkSpeed 2 and speedScale 3.
 */
package app.scene2

import app.arena.Arena
import app.arena.ArenaLayout
import app.arena.LevelSet
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.testContext
import geometry.NavGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class HorseTest {
    @Test
    fun theWalkStopSlowsLinearlyAndTheIdleStepsCreepAtAQuarter() {
        // doInit is overridden to do nothing; the landscape only has to carry a context and a view
        // for the arena.
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        landscape.setView(LandscapeView(landscape, LandscapeViewInfo(LandscapeInfo("village"))))
        // An arena with no level layouts and an empty nav graph is enough to construct the horse.
        val arena = object : Arena() {
            override val levels = object : LevelSet() {
                override val levels = arrayOf<ArenaLayout>()
            }
            override val navGraph = NavGraph()
        }
        arena.landscape = landscape
        val horse = Horse(arena)
        horse.walkSpeed = 2f
        horse.speedScale = 3f

        // Before the slow-down begins, the full scaled walk speed is returned: 2 × 3 = 6.
        assertEquals(6f, horse.getAnimationAngle("walk/end", 0.2f), 1e-4f)
        // Halfway from 0.4 to 0.825 half the scaled walk speed is left; from 0.825 on none.
        assertEquals(3f, horse.getAnimationAngle("walk/end", 0.6125f), 1e-4f)
        assertEquals(0f, horse.getAnimationAngle("walk/end", 0.9f), 1e-4f)
        // 0.5 is a quarter of walkSpeed 2; the speedScale of 3 does not show in this value.
        assertEquals(0.5f, horse.getAnimationAngle("pasture/default_1_step", 0.5f), 1e-4f)
    }
}
