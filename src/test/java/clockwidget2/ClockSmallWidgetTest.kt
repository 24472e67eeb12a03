/*
 * Builds a small clock widget's RemoteViews with a colour, a temperature and a hidden weather
 * icon, inflates them against the Robolectric application and checks the visibility, text and
 * colour of the resulting views.
 */
package clockwidget2

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ClockSmallWidgetTest {
    /** Empty location text takes no room (GONE), a hidden icon keeps its room, texts are bound in the given colour, made opaque. */
    @Test
    fun bindsTextsAndHidesEmptyOnes() {
        val context = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(context)
        val widget = ClockSmallWidget()
        widget.textColor = 0x336699
        widget.setTemperatureText("+5°")
        widget.setWeatherIconVisible(false)
        // apply inflates the RemoteViews into real views under a throwaway parent, so their state
        // can be read.
        val view = widget.remoteViews.apply(context, FrameLayout(context))

        assertEquals(View.GONE, view.findViewById<View>(R.id.location_name).visibility)
        // Wind was never set, so like the location name it takes no room.
        assertEquals(View.GONE, view.findViewById<View>(R.id.wind).visibility)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.weather_icon).visibility)
        val temperature = view.findViewById<TextView>(R.id.temperature)
        assertEquals("+5°", temperature.text.toString())
        assertEquals(0xff336699.toInt(), temperature.currentTextColor)
    }
}
