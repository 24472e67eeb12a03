/*
 * Checks that one think of a new DogIdleActivity queues exactly one RunScriptCommand on its
 * processor.
 */
package village.dog.behavior

import app.physics2.RunScriptCommand
import org.junit.Assert.assertEquals
import org.junit.Test

class DogIdleActivityTest {
    @Test
    fun eachThinkQueuesOneRestActivityAsASubScript() {
        repeat(20) {
            // A fresh activity each round, so queued commands never carry over from an earlier
            // round.
            val idle = DogIdleActivity()
            idle.think()
            assertEquals(listOf(RunScriptCommand::class), idle.processor.getQueue().map { it::class })
        }
    }
}
