/*
 * Runs the full start as a returning user, then places each widget type twice through the shadow
 * widget manager. One copy keeps the home location; the other is set to London on its
 * configuration screen with a faked picker result. The test checks the names once every controller
 * has started, pushes current weather for both places and checks the temperatures, then sends a
 * refresh and a removal for an unknown id.
 */
package yo.widget.small

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.background.AppHost
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.notification.StartInput
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider

/**
 * The six widgets placed on the home screen after the start, each for "#home" and for a location picked on its
 * configuration screen: they show their location and, once it arrives, its weather; a refresh and a removal of an
 * unknown widget are ignored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WidgetStartTest {
    /**
     * Each provider is paired with its configuration activity; the loop creates two widgets per
     * pair, twelve in all.
     */
    private val widgets = listOf(
        MiniWidgetProvider::class.java to MiniWidgetConfigurationActivity::class.java,
        NanoWidgetProvider::class.java to NanoWidgetConfigurationActivity::class.java,
        ForecastWidgetProvider::class.java to ForecastWidgetConfigurationActivity::class.java,
        InspectorWidgetProvider::class.java to InspectorWidgetConfigurationActivity::class.java,
        ClockWidgetProvider::class.java to ClockWidgetConfigurationActivity::class.java,
        ClockSmallWidgetProvider::class.java to ClockSmallWidgetConfigurationActivity::class.java)

    /**
     * Collects the texts of visible TextViews depth-first; a hidden group drops all its children,
     * so hidden texts never match.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test
    fun eachWidgetShowsItsLocationAndItsWeather() {
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true) // a returning user: the onboarding was seen
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Widgets are created only after the app has loaded and the widget panel reports that it
        // has restored.
        StartTest.runUntil { AppHost.isLoadFinished && AppHost.weatherPanel.isRestored() }
        // Feeds London's location record into the start input; its id is the one the configuration
        // screens receive below.
        StartInput.location("""{"id":"gn:2643743","name":"London","path":"2635167/6269131/2643743","latitude":"51.5","longitude":"-0.12","e_time_zone":"00:00"}""")
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // a launcher draws each update afresh
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val home = ArrayList<Int>()
        val london = ArrayList<Int>()
        for ((provider, configuration) in widgets) {
            // The first widget of each type gets no configuration screen, so it keeps the default
            // location, and these widgets must later show Oxford.
            home.add(manager.createWidget(provider, R.layout.empty_layout))
            val id = manager.createWidget(provider, R.layout.empty_layout)
            london.add(id)
            // the launcher opens its configuration screen: London is picked, then OK
            val screen = Robolectric.buildActivity(configuration, Intent(app, configuration).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
            screen.findViewById<View>(R.id.location_property).findViewById<View>(R.id.location_name).performClick()
            val picker = shadowOf(screen).nextStartedActivityForResult
            // The picker itself never runs: its result comes straight back with RESULT_OK and
            // London's id under the "locationId" extra.
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:2643743"))
            screen.findViewById<View>(R.id.create_widget_button).performClick()
        }
        val all = home + london
        // Each of the twelve ids must have a started controller in the weather panel before any
        // text is checked.
        StartTest.runUntil { all.all { AppHost.weatherPanel.getController(it)?.isStarted == true } }
        StartTest.runUntil { london.all { "London" in texts(manager.getViewFor(it)) } }
        for (id in home) assertTrue(texts(manager.getViewFor(id)).toString(), "Oxford" in texts(manager.getViewFor(id)))
        for (id in london) assertTrue(texts(manager.getViewFor(id)).toString(), "London" in texts(manager.getViewFor(id)))

        // The home place gets 7.5, which the widgets must show as 8°; London gets -2, shown as
        // -2°.
        StartInput.weather("gn:2640729", "current", """"temperature":{"value":7.5},"sky":{"clouds":{"value":"overcast"}}""")
        StartInput.weather("gn:2643743", "current", """"temperature":{"value":-2},"sky":{"clouds":{"value":"clear"}}""")
        StartTest.runUntil { all.all { id -> texts(manager.getViewFor(id)).any { it.endsWith("°") } } }
        for (id in home) assertTrue(texts(manager.getViewFor(id)).toString(), "8°" in texts(manager.getViewFor(id)))
        for (id in london) assertTrue(texts(manager.getViewFor(id)).toString(), "-2°" in texts(manager.getViewFor(id)))

        // a refresh and a removal of a widget the host doesn't know
        app.sendBroadcast(Intent("yo.widget.ACTION_REFRESH").setPackage(app.packageName).putExtra("extra_widget_id", 999))
        app.sendBroadcast(Intent(app, MiniWidgetProvider::class.java).setAction("yo.widget.ACTION_REMOVE_WIDGET").putExtra("appWidgetId", 999))
        // Idling the main looper delivers both broadcasts before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // The sorted id lists compare as sets: all twelve controllers remain, and none was added
        // for 999.
        assertEquals(all.sorted(), AppHost.weatherPanel.getControllers().map { it.widgetId }.sorted())
    }
}
