/*
 * Checks the Script life cycle using Step, a script that logs its start and stop. Finishing runs
 * onStop and then the finish listeners once, and a second finish is ignored. Cancelling an owner
 * stops its running sub-script first and leaves both cancelled. A WaitForSubScript can be started
 * again.
 */
package script2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptTest {
    private class Step(private val log: MutableList<String>, private val name: String) : Script() {
        override fun onStart() { log.add("start $name") }
        override fun onStop() { log.add("stop $name") }
    }

    @Test
    fun finishesOnceAndCancelEndsTheRunWithItsSubScript() {
        val log = ArrayList<String>()
        val script = Step(log, "a")
        script.onFinish.add { log.add("finished a") }
        script.start()
        script.finish()
        // The repeated finish adds nothing to the log.
        script.finish()
        assertEquals(listOf("start a", "stop a", "finished a"), log)
        assertTrue(script.isFinished())

        log.clear()
        val sub = Step(log, "sub")
        val owner = Step(log, "owner")
        owner.start()
        owner.runSubScript(sub)
        owner.cancel()
        assertEquals(listOf("start owner", "start sub", "stop sub", "stop owner"), log)
        assertTrue(sub.isCancelled && owner.isCancelled)
        assertFalse(owner.isRunning || owner.isFinished())
    }

    @Test
    fun aScriptThatFinishedAsItStartedRunsWhenStartedAgain() {
        val waited = Step(ArrayList(), "waited")
        val wait = Script.WaitForSubScript(waited)
        wait.start()
        // Waited is not running yet, so the wait finishes the moment it starts. Once waited is
        // started, starting the wait again keeps it running until waited finishes.
        assertTrue(wait.isFinished())
        waited.start()
        wait.start()
        assertTrue(wait.isRunning)
        waited.finish()
        assertTrue(wait.isFinished())
    }
}
