package app.arena

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptArenaActorTest {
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
        b.setInteraction(pair)
        assertEquals(1, pair.injections)
        assertSame(pair, b.getInteraction())
        assertNotNull(a.aiCallback)
        assertEquals(listOf(a), b.tags)

        b.extractAI()
        assertNull(b.aiCallback)
        assertNotNull(a.aiCallback)
    }
}
