/*
 * Drives a script's command processor with stub steps that log their start and end, checking that
 * queued commands run one after another, that a finishing command hands over within the same
 * update, and that stop finishes the running command and empties the queue.
 */
package app.physics2

import app.arena.ScriptArenaActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandProcessorTest {
    private class Step(val log: MutableList<String>, val label: String, val frames: Int) : Command() {
        private var n = 0
        override fun onStart() {
            log += "start $label"
        }

        override fun update(delta: Float) {
            // Counts updates and finishes on the frames-th one, so a (2) ends on the second update
            // and b (1) on its first.
            if (++n < frames) return
            log += "end $label"
            finish()
        }

        override fun getName() = label
    }

    @Test
    fun commandsRunInOrderHandOverInTheSameFrameAndStop() {
        val script = object : ScriptArenaActor("test") {}
        val log = mutableListOf<String>()
        val last = Step(log, "c", 5)
        script.processor.add(Step(log, "a", 2))
        script.processor.add(Step(log, "b", 1))
        script.processor.add(last)

        script.processor.update(0.016f)
        assertEquals(listOf("start a"), log)
        script.processor.update(0.016f)
        assertEquals(listOf("start a", "end a", "start b", "end b", "start c"), log)

        script.processor.stop()
        script.processor.update(0.016f)
        assertTrue(last.finished)
        assertTrue(script.processor.isEmpty())
        // Five entries: c was finished by stop rather than by reaching its fifth update, so no
        // "end c" was logged.
        assertEquals(5, log.size)
    }
}
