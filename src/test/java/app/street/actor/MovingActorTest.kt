/*
 * Checks that a MovingActor reports each state change to its stateDispatcher listeners as a pair
 * of the state left and the state entered.
 */
package app.street.actor

import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.testContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class MovingActorTest {
    @Test
    fun stateChangesReachListenersWithTheStateLeft() {
        // A LandscapeView2 whose doInit does nothing, given the test context, is enough to host
        // the actor's LandscapeView.
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val view = LandscapeView(landscape, LandscapeViewInfo(LandscapeInfo("street")))
        val actor = object : MovingActor(view, DisplayObjectContainer()) {}
        val changes = ArrayList<Pair<Int, Int>>()
        actor.stateDispatcher.add { changes.add(it.fromState to it.toState) }
        actor.start()
        // The second start() adds no entry, so starting an actor already started dispatches
        // nothing. exited() then moves from 0 to 2, which leaves exactly (1,0) and (0,2).
        actor.start()
        actor.exited()
        assertEquals(listOf(1 to 0, 0 to 2), changes)
    }
}
