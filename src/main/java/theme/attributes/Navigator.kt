package theme.attributes

import android.content.Intent
import app.util.AppContextHolder
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity
import yo.host.ui.options.SettingsActivity

/** Opens the screens that the main screen's buttons lead to. */
class Navigator(private val view: HostView) {
    /** The alert screen of one alert of a location. */
    fun openAlert(locationId: String, alertId: String) {
        start(Intent(AppContextHolder.getContext(), WeatherAlertActivity::class.java)
            .putExtra("abstractId", locationId).putExtra("alertId", alertId))
    }

    /** The list of the alerts of a location. */
    fun openAlerts(locationId: String) {
        start(Intent(AppContextHolder.getContext(), WeatherAlertListActivity::class.java)
            .putExtra("abstractId", locationId))
    }

    /** The settings screen (as MainFragment.openOptionsActivity opens it). */
    fun openSettings() {
        start(Intent(AppContextHolder.getContext(), SettingsActivity::class.java))
    }

    /** The native window opens the radar in its onPause() (AuthorLandscapeWizard). */
    fun openRadar() {
        view.model.onPause()
    }

    /** The native window shows the report-weather dialog in its onStop() (AuthorLandscapeWizard). */
    fun openReportWeather() {
        view.model.onStop()
    }

    private fun start(intent: Intent) {
        AppContextHolder.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
