package rs.core.thread

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadObjectTest {
    /** A sealed object is read from another thread with its parts (LocationSelector hands a location info to the GL thread). */
    @Test
    fun sealingReachesTheInterThreadChildren() {
        val info = ThreadObject()
        val server = ThreadObject()
        info.addInterThreadChild(server)
        info.seal()
        var failure: Throwable? = null
        Thread { failure = runCatching { info.assertThread(); server.assertThread() }.exceptionOrNull() }.apply { start(); join() }
        assertNull(failure)
    }
}
