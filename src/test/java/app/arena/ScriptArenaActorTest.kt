/*
 * Tests ScriptArenaActor through anonymous subclasses in two areas. One is pairing two actors
 * through an ActorPairController. The other is the think loop once onThink has called
 * startActivity, where counters show how often onThink runs and canFinish is asked.
 */
package app.arena

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptArenaActorTest {
    /**
     * Counts onInject calls so the test can see how often setting the interaction injects it; its
     * thinking hooks do nothing.
     */
    private class Pairing(a: ScriptArenaActor, b: ScriptArenaActor) : ActorPairController(a, b, StartMode.NONE) {
        var injections = 0
        override fun onInject() {
            injections++
        }

        override fun onThinkingA(actor: ScriptArenaActor) {}
        override fun onThinkingB(actor: ScriptArenaActor) {}
    }

    @Test
    fun interactionInjectsThePairingOnceAndExtractHandsThinkingBack() {
        val a = object : ScriptArenaActor("ufo_abducting") {}
        val b = object : ScriptArenaActor("abduction") {}
        val pair = Pairing(a, b)

        b.setInteraction(pair)
        // Setting the same pairing a second time does not inject again, as injections stays 1.
        b.setInteraction(pair)
        assertEquals(1, pair.injections)
        assertSame(pair, b.getInteraction())
        assertNotNull(a.aiCallback)
        assertEquals(listOf(a), b.tags)

        // Extracting the AI clears only b's callback; a keeps the one the pairing gave it.
        b.extractAI()
        assertNull(b.aiCallback)
        assertNotNull(a.aiCallback)
    }

    @Test
    fun aScriptToldToRunOutAsksForNoMoreCommands() {
        var thoughts = 0
        val script = object : ScriptArenaActor("randomRepeat") {
            override fun onThink() {
                thoughts++
                startActivity()
            }
        }
        script.think()
        script.think()

        assertEquals(1, thoughts)
        assertFalse(script.isRunning)
    }

    @Test
    fun aRunOutScriptThatCannotFinishYetIsAskedAgainAndThinksNoMore() {
        var thoughts = 0
        var asks = 0
        val script = object : ScriptArenaActor("duck_swimming") {
            override fun onThink() {
                thoughts++
                startActivity()
            }

            // The second think asks once (1 > 1 is false) and the third asks again (2 > 1 is
            // true); onThink ran only on the first think.
            override fun canFinish(): Boolean = ++asks > 1
        }
        script.think()
        script.think()
        script.think()

        assertEquals(1, thoughts)
        assertEquals(2, asks)
    }
}
