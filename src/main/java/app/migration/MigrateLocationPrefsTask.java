/*
 * Moves the weather provider ids for the "current" and "forecast" requests from the GPS locator's
 * location info into the weather manager.
 */
package app.migration;

import app.background.AppHost;
import app.location.LocationManager2;
import app.location2.LocationInfo;
import app.weather3.WeatherManager;

import rs.core.task.Task2;

public class MigrateLocationPrefsTask extends Task2 {
    @Override
    public void doStart() {
        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        LocationInfo locationInfo = locationManager.getGpsLocator();
        String trackProvider = locationInfo.getProviderId("current");
        if (trackProvider != null) {
            WeatherManager.setRequestProvider("current", trackProvider);
            // After the copy, the old id is cleared, so a second run reads null and skips this
            // request.
            locationInfo.setProviderId("current", null);
        }
        String forecastProvider = locationInfo.getProviderId("forecast");
        if (forecastProvider != null) {
            WeatherManager.setRequestProvider("forecast", forecastProvider);
            locationInfo.setProviderId("forecast", null);
        }
        // All the work happens inside doStart, so the task finishes at once, whether or not any
        // provider was moved.
        finish();
    }
}
