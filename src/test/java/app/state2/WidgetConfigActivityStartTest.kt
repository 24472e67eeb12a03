/*
 * Checks that the widget configuration screen can be stopped while the host is still loading. It
 * runs under Robolectric with the app's own application class. The activity is created and started
 * after StartTest.prepare(), and stop() must leave its lifecycle at CREATED.
 */
package app.state2

import androidx.lifecycle.Lifecycle
import app.background.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.widget.small.NanoWidgetConfigurationActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WidgetConfigActivityStartTest {
    @Test
    fun stopsWhileTheHostIsStillLoading() {
        StartTest.prepare()
        val screen = Robolectric.buildActivity(NanoWidgetConfigurationActivity::class.java).create().start()
        // Confirms the premise: had loading already finished, the stop would not cover the
        // still-loading case.
        assertFalse(AppHost.isLoadFinished)
        screen.stop()
        assertEquals(Lifecycle.State.CREATED, screen.get().lifecycle.currentState)
    }
}
