/*
 * Runs a ghost through two ticks and checks that it drifts at its speed along its direction, then
 * dispatches, once its life span is used up, a script whose actor is the ghost.
 */
package app.seasonal

import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.testContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor2dScript
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class GhostTest {
    @Test
    fun driftsAlongItsDirectionAndHandsOnItsLifeScriptWhenItsLifeSpanIsOver() {
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val view = LandscapeView(landscape, LandscapeViewInfo(LandscapeInfo("street")))
        val ghost = Ghost(view, null, "ghost")
        ghost.setSpeed(0.1f)
        ghost.lifeSpan = 100f
        ghost.direction = 1
        ghost.worldX = 50f
        val ended = ArrayList<Any>()
        ghost.dispatcher.add { ended.add(it) }
        ghost.start()
        // Worked number: 60 units at speed 0.1 move it by 6, from x 50 to 44, so direction 1
        // lowers worldX.
        ghost.tick(60)
        assertEquals(44f, ghost.worldX, 0.001f)
        assertEquals(0, ended.size)
        // The second tick brings the elapsed time to 120, past the life span of 100, and exactly
        // one end is dispatched.
        ghost.tick(60)
        assertEquals(1, ended.size)
        assertSame(ghost, (ended[0] as Actor2dScript).getActor())
    }
}
