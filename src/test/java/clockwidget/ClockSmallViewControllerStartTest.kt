/*
 * Drives the app from its main activity to a small clock widget placed for a chosen location, then
 * reads the time zone of the widget's TextClock. The device zone is fixed to GMT+2 first. Startup
 * then runs until the host has loaded and the weather panel is restored, and the London location
 * is fed in. The configuration activity is opened for a shadow widget id. The location is picked
 * through the picker's returned result, and the create button starts that widget's controller,
 * which is awaited before the view is read.
 */
package clockwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextClock
import app.background.AppHost
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.notification.StartInput
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider

/** The small clock widget placed for London on a device two hours east of GMT shows London's time. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class ClockSmallViewControllerStartTest {
    @Test
    fun clockOfALocationOutsideTheDeviceTimeZoneKeepsTheLocationsOffset() {
        // Set before startup, so the device's two-hour offset differs from the location's offset
        // of zero.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        StartTest.prepare()
        yo.core.options.AppPreferences.setLocationOnboardingSeen(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished && AppHost.weatherPanel.isRestored() }
        StartInput.location("""{"id":"gn:2643743","name":"London","path":"2635167/6269131/2643743","latitude":"51.5","longitude":"-0.12","e_time_zone":"00:00"}""")
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Makes getViewFor rebuild the view on each update, so the final assert sees the latest
        // RemoteViews.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val id = manager.createWidget(ClockSmallWidgetProvider::class.java, R.layout.empty_layout)
        val configuration = ClockSmallWidgetConfigurationActivity::class.java
        val screen = Robolectric.buildActivity(configuration, Intent(app, configuration).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        screen.findViewById<View>(R.id.location_property).findViewById<View>(R.id.location_name).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        // Answers the picker as if London had been chosen by its id, without running the picker's
        // screen.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:2643743"))
        screen.findViewById<View>(R.id.create_widget_button).performClick()
        StartTest.runUntil { AppHost.weatherPanel.getController(id)?.isStarted == true }

        // GMT rather than GMT+02:00 shows that the clock keeps the location's zone, not the
        // device's.
        assertEquals("GMT", manager.getViewFor(id).findViewById<TextClock>(R.id.clock).timeZone)
    }
}
