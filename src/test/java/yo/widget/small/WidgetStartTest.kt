package yo.widget.small

import android.appwidget.AppWidgetManager
import android.widget.TextView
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
import yo.host.YoWindowApplication

/** A mini widget placed on the home screen after the start: the host starts its controller, which draws it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WidgetStartTest {
    @Test
    fun aPlacedWidgetIsStartedAndDrawn() {
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true) // a returning user: the onboarding was seen
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished && AppHost.weatherPanel.isRestored() }
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = manager.createWidget(MiniWidgetProvider::class.java, yo.app.R.layout.mini_widget_layout)
        StartTest.runUntil { AppHost.weatherPanel.getController(id)?.isStarted == true }
        assertTrue(AppHost.weatherPanel.getController(id)!!.isStarted)
        // its RemoteViews drawn: the location's name, which the layout leaves empty
        val name = manager.getViewFor(id).findViewById<TextView>(yo.app.R.id.location_name).text
        assertTrue(name.isNotEmpty())
    }
}
