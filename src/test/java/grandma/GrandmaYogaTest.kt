/*
 * Lets GrandmaYoga think five times, checks how many actions are queued, then checks that a sixth
 * think adds none.
 */
package grandma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrandmaYogaTest {
    @Test
    fun fiveExercisesEachAfterItsPoseThenTheYogaEnds() {
        val yoga = GrandmaYoga()
        repeat(5) { yoga.think() }
        // Each exercise comes after its pose change; standing may add idle breaks.
        val queued = yoga.processor.getQueue().size
        assertTrue("queued $queued", queued in 10..15)
        // After its five exercises the yoga has ended, so this think queues nothing.
        yoga.think()
        assertEquals(queued, yoga.processor.getQueue().size)
    }
}
