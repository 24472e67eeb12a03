/*
 * Stores a keep-weather interval of two hours, opens the report dialog from the main screen and
 * waits for it to show, then checks that the interval label starts with the first listed choice,
 * 15.
 */
package app.report

import android.widget.TextView
import app.navigation.MainScreenStart
import org.junit.Assert.assertEquals
import org.junit.Test
import yo.activity.StartTest
import yo.app.R
import yo.lib.mp.model.options.UserWeatherOptions

/** The report dialog opened from the main screen while the stored keep-weather interval is none of its three. */
class ReportWeatherDialogFragmentStartTest : MainScreenStart() {
    @Test
    fun aStoredIntervalItDoesNotListOpensOnTheFirstOne() {
        val main = fragment(startMainScreen())
        UserWeatherOptions.keepWeatherMs = 2 * 3600000L
        main.showReportWeatherDialog()
        val dialog = { main.childFragmentManager.findFragmentByTag("report_weather") as ReportWeatherDialogFragment? }
        StartTest.runUntil { dialog()?.dialog?.isShowing == true }
        val interval = dialog()!!.requireDialog().findViewById<TextView>(R.id.keep_weather_interval).text.toString()
        // Only the number before the first space is compared, so the wording of the unit doesn't
        // matter.
        assertEquals("15", interval.substringBefore(" "))
    }
}
