/*
 * Checks that a SelectLocationTask hides the landscape view while it runs and shows it again when
 * it is cancelled. A renderer from testContext is given a LandscapeStage. A LandscapeView3 is
 * built on a LandscapeContext over a fresh location selector, and then the task is started for the
 * home location.
 */
package app.task2

import app.dpi.LandscapeStage
import app.event.AndroidSoundManager
import app.landscape4.LandscapeView3
import app.location.LocationManager2
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.server.ServerUrlConfig
import app.thunder.LandscapeContext
import app.thunder.testContext
import app.util.AppContextHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class SelectLocationTaskTest {
    @Test
    fun aCancelledSelectionShowsTheLandscapeAgain() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(app)
        val renderer = testContext().renderer
        // The stage must be in place on the renderer before the nest and its context are built on
        // it.
        renderer.stage = LandscapeStage(renderer)
        val location = LocationSelector(LocationManager2(), "test")
        val nest = LandscapeView3(LandscapeContext(renderer, ModelChangeSet(location, "test"), AndroidSoundManager(app, "sounds")))
        // the landscape shown is the home's (the default), so none is loaded
        nest.landscape.setInfo(LandscapeInfo("com.yowindow.village"))
        // the home's info is asked of the server (its answer doesn't come: the selection is cancelled first)
        ServerUrlConfig.init("test", "test")
        // The task is built for the home id, and starting it hides the nest at once.
        val task = SelectLocationTask(location, nest, "#home")
        task.start()
        assertFalse(nest.isVisible)
        // Cancelling before any answer arrives must restore the nest's visibility in the same
        // call.
        task.cancel()
        assertTrue(nest.isVisible)
    }
}
