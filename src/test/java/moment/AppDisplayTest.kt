/*
 * Checks that AppDisplay accepts setFullMode before it is placed on any stage and reports the
 * value back.
 */
package moment

import app.indicators.TemperatureIndicator
import app.indicators.TimeLabel
import app.location.LocationManager2
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.util.AppContextHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import text.TextField

@RunWith(RobolectricTestRunner::class)
class AppDisplayTest {
    @Test
    fun theModeCanBeSetBeforeTheFolderIsOnAStage() {
        // AppContextHolder gets the application context before the model is built. The MomentView
        // subclass returns null from its factories, so no placement or layout is created.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val model = ModelChangeSet(LocationSelector(LocationManager2(), "test"), "test")
        val full = object : MomentView(model) {
            override fun createPlacement(): TimeLabel? = null
            override fun createLayout(): TextField? = null
            override fun onColorTransform() {}
            override fun doLayout() {}
        }
        val folder = AppDisplay(full, TemperatureIndicator(model))
        folder.setFullMode(true)
        assertTrue(folder.getFullMode())
    }
}
