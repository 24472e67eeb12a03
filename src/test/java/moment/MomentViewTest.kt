/*
 * Checks MomentView's two switches while it is off stage. isOverlayEnabled adds the overlay to the
 * view and removes it again, and isWorldEnabled keeps a value set before any stage exists.
 */
package moment

import app.indicators.TimeLabel
import app.location.LocationManager2
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.util.AppContextHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import text.TextField

@RunWith(RobolectricTestRunner::class)
class MomentViewTest {
    /**
     * Each test builds a fresh view over its own model, with the abstract hooks stubbed so that no
     * placement, layout or colour work takes place.
     */
    private fun view(): MomentView {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val model = ModelChangeSet(LocationSelector(LocationManager2(), "test"), "test")
        return object : MomentView(model) {
            override fun createPlacement(): TimeLabel? = null
            override fun createLayout(): TextField? = null
            override fun onColorTransform() {}
            override fun doLayout() {}
        }
    }

    @Test
    fun thePageMarksComeAndGoWithTheOverlaySwitch() {
        val view = view()
        // Setting false first means the following true is a real change whatever the default is.
        view.isOverlayEnabled = false
        view.isOverlayEnabled = true
        assertSame(view, view.overlay.parent)
        view.isOverlayEnabled = false
        assertNull(view.overlay.parent)
    }

    @Test
    fun theWorldSwitchCanBeSetOffStage() {
        val view = view()
        view.isWorldEnabled = false
        assertFalse(view.isWorldEnabled)
    }
}
