/*
 * Checks that a ServerOptions change reaches CoreModel.options: two equal writes fire onChange
 * once, and the saved options file then holds the value as JSON. The finally block restores the
 * listener list, the server option and isLoaded, so a failed assert leaves the shared model as
 * found.
 */
package yo.core.options

import app.store.CoreModel
import app.util.AppContextHolder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import rs.core.event.SignalListener

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    @Test
    fun nodeChangeReachesStoreAndIsSaved() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val options = CoreModel.options
        var changes = 0
        val listener = SignalListener { changes++ }
        options.onChange.add(listener)
        options.isLoaded = true
        try {
            ServerOptions.setYoServer("test-server")
            ServerOptions.setYoServer("test-server")
            // Idling the main looper lets any save posted to it run before the file is read.
            ShadowLooper.idleMainLooper()
            assertEquals(1, changes)
            assertTrue(File(options.getFilePath()).readText().contains("\"yoServer\":\"test-server\""))
        } finally {
            options.onChange.remove(listener)
            ServerOptions.readJson(null)
            options.isLoaded = false
        }
    }
}
