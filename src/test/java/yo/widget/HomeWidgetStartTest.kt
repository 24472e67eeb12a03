package yo.widget

import android.appwidget.AppWidgetManager
import app.background.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.notification.StartInput
import yo.widget.small.MiniWidgetProvider

/** The home's work first runs for the built-in home; a widget placed for the home the IP detection gives shows its weather. */
class HomeWidgetStartTest : WidgetServerStart() {
    @Test
    fun aHomeWidgetShowsTheDetectedHomesWeather() {
        StartInput.workInProcess()
        startTheMainScreen()
        StartTest.runUntil { AppHost.isLoadFinished && YoModel.locationManager.getHomeId() == "gn:1850147" }
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = manager.createWidget(MiniWidgetProvider::class.java, R.layout.empty_layout)
        StartTest.runUntil { "12°" in texts(manager.getViewFor(id)) }
        assertTrue(texts(manager.getViewFor(id)).toString(), "12°" in texts(manager.getViewFor(id)))
    }
}
