/*
 * Starts a FloatingMessage on a host container with a theme whose skin building is empty, and
 * feeds it frame times. It checks the scale halfway through its lifetime. At the end of the
 * lifetime, it checks that onCloseStart and then onFinish fire in that order, and that the message
 * has left the host.
 */
package app.indicators

import app.actor.FontStyle
import app.ui.control.ControlSkinRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class FloatingMessageTest {
    @Test
    fun growsOverItsLifetimeThenClosesAndLeavesTheHost() {
        val theme = object : ControlSkinRegistry() {
            override fun buildSkins() {}
        }
        // The message reads largeFontStyle from the theme, so it is set here because buildSkins
        // sets nothing.
        theme.largeFontStyle = FontStyle("sans-serif", 20)
        val host = DisplayObjectContainer()
        val message = FloatingMessage(theme, host)
        message.minScale = 1f
        message.maxScale = 2f
        message.lifetimeMs = 1000L
        val events = ArrayList<String>()
        message.onCloseStart.add { events.add("close") }
        message.onFinish.add { events.add("finish") }
        message.start()
        assertSame(host, message.parent)
        // Half of the 1000 ms lifetime, so the scale is 1 + (2 − 1) × 0.5 = 1.5.
        message.frameUpdate(500L)
        assertEquals(1.5f, message.scale, 0.001f)
        assertEquals(0, events.size)
        // The total reaches the full 1000 ms, and both events must fire within this single update.
        message.frameUpdate(500L)
        assertEquals(listOf("close", "finish"), events)
        assertNull(message.parent)
    }
}
