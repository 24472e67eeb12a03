package app.report

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.devtools.WarningButton
import app.navigation.MainScreenStart
import app.server.ServerUrlConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.activity.StartTest
import yo.app.R

/**
 * A weather report from the HUD's report button (shown for the home) against the local weather server: the "Help"
 * dialog, a weather picked, Send: the worker posts the report where the weather requests go, and the server keeps it.
 */
class ReportWeatherStartTest : MainScreenStart() {
    @Test
    fun aReportFromTheHudReachesTheServer() {
        // the app's own process, as on a device (Robolectric names none): WorkManager runs the work there
        RuntimeEnvironment.getApplication().applicationInfo.processName = RuntimeEnvironment.getApplication().packageName
        val activity = startMainScreen()
        val main = fragment(activity)
        StartTest.runUntil { onGl(main) { runCatching { main.win.glView.screen.reportWeatherButton }.isSuccess } }
        val button = main.win.glView.screen.reportWeatherButton
        // the alert button beside it (the home's alert, the sample's), once the alert has come
        val alert = { (button.parent!!.parent as DisplayObjectContainer).children.filterIsInstance<WarningButton>().any { it.isVisible } }
        StartTest.runUntil { onGl(main) { button.isWorldVisible && alert() } }
        tap(main, button)
        val dialog = { main.childFragmentManager.findFragmentByTag("report_weather") as ReportWeatherDialogFragment? }
        StartTest.runUntil { dialog()?.dialog?.isShowing == true }
        val window = dialog()!!.requireDialog()
        val list = window.findViewById<RecyclerView>(R.id.recycler_view)
        StartTest.runUntil { list.childCount > 0 }
        // the first weather, rain, then Send
        list.getChildAt(0).performClick()
        window.findViewById<Button>(R.id.button).performClick()
        StartTest.runUntil { server.reports.isNotEmpty() }
        val report = server.reports.single()
        assertEquals("rain", report["weatherId"])
        assertEquals(ServerUrlConfig.clientId, report["cid"])
        assertEquals("38.72", report["lat"]?.take(5))
    }
}
