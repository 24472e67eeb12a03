/*
 * Gives a TailCattle a single tail track and thinks twice. It checks that the processor queue
 * holds one PlayAnimationCommand per think, each playing that track.
 */
package app.cattle

import app.physics2.PlayAnimationCommand
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TailCattleTest {
    @Test
    fun eachThinkQueuesOneTailAnimationPickedFromTheTailTracks() {
        val tail = TailCattle().also { it.animTracksTail = arrayOf("tail/swing") }
        tail.think()
        tail.think()

        val queue = tail.processor.getQueue()
        assertEquals(2, queue.size)
        queue.forEach { assertEquals(listOf("tail/swing"), (it as PlayAnimationCommand).animations) }
    }
}
