/*
 * Builds a small inspector widget's RemoteViews and applies them to a real view tree under
 * Robolectric. The test then reads back the text, the text colour and the icon visibility from the
 * inflated views.
 */
package yo.widget.inspector2

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class SmallInspectorWidgetTest {
    /** Texts get the widget's colour made opaque; with no icon the icon is hidden; a null text leaves the view's own. */
    @Test
    fun textsAreOpaqueAndMissingIconIsHidden() {
        val context = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(context)
        val widget = SmallInspectorWidget()
        widget.temperatureText = "+5°"
        // The colour's alpha is 0; the expected 0xff336699 shows that the widget sets full alpha
        // on its text colour.
        widget.textColor = 0x00336699
        widget.hasIcon = false
        // apply inflates the layout under the given FrameLayout and runs the recorded actions on
        // it.
        val view = widget.createRemoteViews().apply(context, FrameLayout(context))
        val temperature = view.findViewById<TextView>(R.id.temperature)
        assertEquals("+5°", temperature.text.toString())
        assertEquals(0xff336699.toInt(), temperature.currentTextColor)
        assertEquals(View.INVISIBLE, view.findViewById<ImageView>(R.id.weather_icon).visibility)
        assertEquals("", view.findViewById<TextView>(R.id.top).text.toString())
    }
}
