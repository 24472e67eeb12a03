/*
 * Tracks device location through the Android LocationManager and passes on only fixes that beat
 * the current one. onStart registers one shared listener with the passive and network providers,
 * plus GPS when hasHighAccuracy is set. onStop unregisters it, and onResume re-registers only if
 * updates were running; the running flag makes start and stop alternate. Incoming fixes, and the
 * last known fixes read by the one-shot source from createSource, are all judged by
 * isBetterLocation.
 */
package app.location3

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import i18n.Localizer
import app.geo.LocationService as LocationMonitor
import app.geo.LocationRequest as LocationSource
import app.geo.Location as MonitorLocation
import config.FeatureFlags
import report.ErrorReporter
import time.TimeUtils
import rs.core.p
import rs.core.RsError

class PureAndroidLocationMonitor(private val context: Context) : LocationMonitor() {
    private val locationManager: LocationManager
    private var running = false
    /**
     * One listener is passed to every provider, so a single removeUpdates call in
     * stopLocationUpdates detaches it from all of them.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            p("onLocationChanged() (" + location.latitude + ", " + location.longitude + ", acc=" + location.accuracy + ", provider=" + location.provider + ", time=" + TimeUtils.formatTime(location.time) + ")")
            val c = MonitorLocation(location)
            // Fixes that lose against currentLocation() are logged and dropped; deliver runs only
            // for improvements.
            if (!isBetterLocation(c, currentLocation())) {
                p("NOT better location")
            } else {
                deliver(c)
            }
        }

        override fun onProviderDisabled(provider: String) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onStatusChanged(s: String?, i: Int, bundle: Bundle?) {
            p("PureAndroidLocationMonitor.onStatusChanged(), provider=$s, status=$i")
        }
    }

    init {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onPause() {
    }

    private fun startLocationUpdates() {
        // Returns before running is set, so a later onStop skips stopLocationUpdates and
        // restartLocationUpdates does nothing.
        if (!FeatureFlags.isLocationPermitted) {
            val e = RsError("error", Localizer.localize("Permission required"))
            p("startLocationUpdates(), error=$e")
            notifyError(e)
            return
        }

        // Calling start twice without a stop throws rather than registering the listener a second
        // time.
        if (running) {
            throw IllegalStateException("location updates already running")
        }
        running = true
        val criteria = Criteria()
        // Holds milliseconds, as requestLocationUpdates expects: 5000 (5 s) for fine accuracy,
        // 300000 (5 min) otherwise; the log line divides by 1000 to print seconds.
        var minTimeSec: Long = 0
        val minDistanceMeters: Float
        minTimeSec = if (hasHighAccuracy) {
            criteria.accuracy = Criteria.ACCURACY_FINE
            5000L
        } else {
            criteria.accuracy = Criteria.ACCURACY_MEDIUM
            300000L
        }
        // Debug mode drops both thresholds to zero so updates are not held back by time or
        // distance; otherwise updates also wait for 500 m of movement.
        if (LocationMonitor.debug) {
            minTimeSec = 0
            minDistanceMeters = 0f
        } else {
            minDistanceMeters = 500f
        }
        p("startLocationUpdates(), minTimeSec=" + minTimeSec / 1000 + ", minDistanceMeters=" + minDistanceMeters + ", criteria.accuracy=" + criteria.accuracy)
        try {
            // Each provider is requested only when isProviderEnabled reports it on; GPS also needs
            // hasHighAccuracy, so medium accuracy leaves GPS unregistered here.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    minTimeSec,
                    minDistanceMeters,
                    listener
                )
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    minTimeSec,
                    minDistanceMeters,
                    listener
                )
            }
            if (hasHighAccuracy && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    minTimeSec,
                    minDistanceMeters,
                    listener
                )
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the LocationManager is reported with the chosen
            // accuracy attached instead of being thrown on.
            ErrorReporter.put("criteria.accuracy", criteria.accuracy)
            ErrorReporter.report(e)
        }
    }

    private fun stopLocationUpdates() {
        p("stopLocationUpdates()")
        if (!running) {
            throw IllegalStateException("location updates are not running")
        }
        running = false
        locationManager.removeUpdates(listener)
    }

    private fun restartLocationUpdates() {
        // Does nothing unless updates are running; otherwise it stops and starts again, which
        // re-reads hasHighAccuracy and debug and so applies changed thresholds.
        if (!running) return
        stopLocationUpdates()
        startLocationUpdates()
    }

    /**
     * Returns true when location should replace currentBestLocation. A time gap beyond 10*60*1000
     * either way decides at once. Inside that window, a fix with accuracy under 500 wins exactly
     * when it is newer, because all three accuracy flags are then false. A fix of 500 or more wins
     * if it is more accurate, even when older. If it is newer but less accurate, it wins only from
     * the same provider and at most 200 worse.
     */
    fun isBetterLocation(location: MonitorLocation, currentBestLocation: MonitorLocation?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            p("currentBestLocation is null")
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta: Long = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > 10 * 60 * 1000
        val isSignificantlyOlder = timeDelta < -10 * 60 * 1000
        if (isSignificantlyNewer) {
            p("significantlyNewer")
            return true
        } else if (isSignificantlyOlder) {
            p("significantlyOlder")
            return false
        }
        val isNewer = timeDelta > 0

        // Check whether the new location fix is more or less accurate;
        // accuracy comparisons only apply when the new fix is not below 500
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        // Example: current 300, new 600 and 60000 later: a delta of 300 makes it less and
        // significantly less accurate, so every branch fails and false is returned; a new 450 in
        // the same case wins simply by being newer.
        val isMostAccurate = location.accuracy < 500
        val isLessAccurate = !isMostAccurate && accuracyDelta > 0
        val isMoreAccurate = !isMostAccurate && accuracyDelta < 0
        val isSignificantlyLessAccurate = !isMostAccurate && accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = location.provider == currentBestLocation.provider

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            p("moreAccurate")
            return true
        } else if (isNewer && !isLessAccurate) {
            p("newer and NOT lessAccurate")
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            p("newer and NOT significantlyLessAccurate and sameProvider")
            return true
        }
        p("else")
        return false
    }

    override fun createSource(): LocationSource {
        return object : LocationSource(this@PureAndroidLocationMonitor) {
            override fun doStart() {
                // Without permission the source finishes with the error and emits nothing.
                if (!FeatureFlags.isLocationPermitted) {
                    errorFinish(RsError("error", Localizer.localize("Permission required")))
                    return
                }
                var l: List<String>? = null

                l = ArrayList()
                l.clear()
                // Order matters on ties: a later candidate with the same timestamp and accuracy
                // under 500 does not replace the earlier pick.
                l.add(LocationManager.PASSIVE_PROVIDER)
                l.add(LocationManager.NETWORK_PROVIDER)
                if (hasHighAccuracy) {
                    l.add(LocationManager.GPS_PROVIDER)
                }
                var last: MonitorLocation? = null
                for (provider in l) {
                    // getLastKnownLocation returns null for a provider with no cached fix, so that
                    // provider is skipped; providers are read here whether or not they are
                    // enabled.
                    val lastKnownLocation = locationManager.getLastKnownLocation(provider)
                    if (lastKnownLocation != null) {
                        val candidate = MonitorLocation(lastKnownLocation)
                        // Keeps the best last known fix seen so far across providers.
                        if (isBetterLocation(candidate, last)) {
                            last = candidate
                        }
                    }
                }
                // Emits once, null when no provider has a last known fix.
                emit(last)
                done()
            }
        }
    }

    override fun onStart() {
        startLocationUpdates()
    }

    override fun onStop() {
        // Guards stopLocationUpdates, which throws when nothing is registered, for example after
        // start returned early for lack of permission.
        if (running) {
            stopLocationUpdates()
        }
    }

    override fun onResume() {
        restartLocationUpdates()
    }
}
