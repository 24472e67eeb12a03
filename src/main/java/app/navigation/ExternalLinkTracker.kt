/*
 * Reports to Analytics where an incoming intent came from and a snapshot of the user's settings.
 * trackExternalLink gets a referrer from getReferrer and logs a visit for web referrers or for one
 * recognized app package, sending android-app URI parse failures to ErrorReporter. trackSettings
 * reads location, weather provider, landscape, sound and alarm state from shared models and logs
 * one event per setting, plus a user property for the landscape. The tracking methods keep no
 * state of their own, so they can be called in any order.
 */
package app.navigation

import android.content.Intent
import android.net.ParseException
import android.net.Uri
import app.alarm.AlarmRecord
import runtime.AppRuntime
import app.background.AppHost
import app.location.LocationRepository
import app.weather3.WeatherManager
import com.google.android.gms.appindexing.AndroidAppUri
import analytics.Analytics
import report.ErrorReporter
import debug.Assert
import app.store.CoreModel
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.SoundOptions
import java.util.HashMap

class ExternalLinkTracker {
    /**
     * Logs at most one external_link_visit event per call. Nothing is logged when there is no
     * referrer, the referrer has no scheme, or the scheme is neither http, https nor android-app.
     */
    fun trackExternalLink(intent: Intent) {
        val referrer = getReferrer(intent) ?: return
        val scheme = referrer.scheme ?: return
        when (scheme) {
            "http", "https" -> {
                val data = HashMap<String, String>()
                data["source"] = "web"
                Analytics.logEvent("external_link_visit", data)
            }

            "android-app" -> {
                // AndroidAppUri parsing can throw IllegalArgumentException or
                // IllegalStateException for a malformed android-app URI. Either way the referrer
                // is attached under the "url" key, the exception is reported, and no event is
                // logged.
                try {
                    val packageName = AndroidAppUri.newAndroidAppUri(referrer).packageName
                    if ("com.google.android.googlequicksearchbox" == packageName) {
                        val data = HashMap<String, String>()
                        data["source"] = "Google app"
                        Analytics.logEvent("external_link_visit", data)
                    } else if ("com.google.appcrawler" == packageName) {
                        // crawler visits are not tracked
                    }
                } catch (e: IllegalArgumentException) {
                    ErrorReporter.put("url", referrer.toString())
                    ErrorReporter.report(e)
                } catch (e: IllegalStateException) {
                    ErrorReporter.put("url", referrer.toString())
                    ErrorReporter.report(e)
                }
            }
        }
    }

    /**
     * Prefers the Uri in EXTRA_REFERRER and falls back to parsing the EXTRA_REFERRER_NAME string.
     * Returns null when neither extra is present or when parsing throws ParseException.
     */
    private fun getReferrer(intent: Intent): Uri? {
        val referrer =
            intent.getParcelableExtra<Uri?>(Intent.EXTRA_REFERRER)
        if (referrer != null) {
            return referrer
        }
        val referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME)
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    fun onEmpty() {
    }

    /**
     * Sends each setting as its own event, in this order: geolocation, current provider, forecast
     * provider, station, landscape choice, the launch-count landscape events, the landscape user
     * property, sound and alarms. A missing provider is sent as an empty providerId.
     */
    fun trackSettings() {
        val info = AppHost.model.locationManager
        val isGeo = info.isGeoOn()
        var data = HashMap<String, String>()
        data["value"] = isGeo.toString()
        Analytics.logEvent("geo_location", data)
        val homeId = info.getHomeId()
        val location = LocationRepository.requireById(homeId)
        val currentProviderId = WeatherManager.providerForLocation(homeId, "current") ?: ""
        data = HashMap<String, String>()
        data["providerId"] = currentProviderId
        Analytics.logEvent("current_provider", data)
        val forecastProviderId = WeatherManager.providerForLocation(homeId, "forecast") ?: ""
        data = HashMap<String, String>()
        data["providerId"] = forecastProviderId
        Analytics.logEvent("forecast_provider", data)
        if (location.getStation() != null) {
            Analytics.logEvent("weather_station_selected", null)
        }
        data = HashMap<String, String>()
        data["value"] = AppOptions.wasLandscapeSelected().toString()
        Analytics.logEvent("was_landscape_selected", data)
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId("#home")
        val isVendorLandscape = landscapeId.startsWith("landscape." + CoreModel.getCurrentHost())
        var isPicture = false
        val id: String
        // Native ids and "#random" are sent as they are. Any other id is reduced to its kind. For
        // example, a non-native id starting with "landscape." plus the current host becomes
        // "picture_vendor" with isPicture true, and any other non-native id becomes "picture".
        if (NativeLandscapeIds.IDS.indexOf(landscapeId) != -1 || landscapeId == "#random" || Assert.isEqual(landscapeId, "")) {
            id = landscapeId
        } else {
            // other landscapes are reported by kind, not by id
            id = if (!isVendorLandscape) "picture" else "picture_vendor"
            isPicture = true
        }

        // The condition is strictly greater than 30, so the 31st launch is the first to send these
        // events. The village event is logged in addition to landscapes_30_launches, using the
        // same map.
        if (AppPreferences.getLaunchCount() > 30L) {
            data = HashMap<String, String>()
            data["id"] = id
            if (landscapeId == "com.yowindow.village2") {
                Analytics.logEvent("village_landscapes_30_launches", data)
            }
            Analytics.logEvent("landscapes_30_launches", data)
            if (isPicture && isVendorLandscape) {
                data = HashMap<String, String>()
                data["locationId"] = homeId
                data["landscapeId"] = landscapeId
                Analytics.logEvent("vendor_landscapes_30_launches", data)
            }
        }
        Analytics.setUserProperty("landscape", id)
        val soundOn = SoundOptions.volume > 0
        data = HashMap<String, String>()
        data["on"] = soundOn.toString()
        Analytics.logEvent("sound_on", data)
        // Alarms are keyed by their list position. The loop stops at the first enabled alarm, and
        // an empty alarm list leaves alarmClockEnabled false.
        val alarmAlertMap = AlarmRecord.getAlarms(AppRuntime.instance.context.contentResolver, null, arrayOfNulls(0)).withIndex().associate { it.index to it.value }
        var alarmClockEnabled = false
        for (key in alarmAlertMap.keys) {
            val alert = checkNotNull(alarmAlertMap[key])
            if (alert.enabled) {
                alarmClockEnabled = true
                break
            }
        }
        data = HashMap<String, String>()
        data["enabled"] = alarmClockEnabled.toString()
        Analytics.logEvent("alarm_clock_enabled", data)
    }
}
