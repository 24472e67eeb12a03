/*
 * Attaches a UvIndexItem to a MomentInspector over a fresh ModelChangeSet and reads its text
 * field. Before the weather is marked present, the label is hidden and reads "?". After hasWeather
 * is set, the UV status is cleared and the value is set to 7, update() shows "UV index 7". The
 * model and the location selector are disposed at the end.
 */
package app.weather.details

import app.actor.FontStyle
import app.location.LocationManager2
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.ui.control.RsControl
import app.util.AppContextHolder
import app.weather.cards.MomentInspector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UvIndexItemTest {
    @Test
    fun theUvRowShowsTheIndexOnlyWhenTheWeatherProvidesIt() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val location = LocationSelector(LocationManager2(), "test")
        val model = ModelChangeSet(location, "test")
        val inspector = MomentInspector(model)
        inspector.fontStyle = FontStyle("sans-serif", 20)
        val row = UvIndexItem()
        row.attach(inspector, RsControl())
        val label = row.getView() as text.TextField
        assertEquals(false to "?", label.isVisible to label.text)

        model.weather.hasWeather = true
        model.weather.ultraVioletIndex.setStatus(null)
        model.weather.ultraVioletIndex.value = 7
        // update() is called by hand after the model edits, so the test does not depend on the row
        // reacting to those changes on its own.
        row.update()
        assertEquals(true to "UV index 7", label.isVisible to label.text)
        model.dispose()
        location.dispose()
    }
}
