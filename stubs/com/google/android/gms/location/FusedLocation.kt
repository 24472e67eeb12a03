// Stand-in for Google Play services' fused location provider (play-services-location), which no
// registry serves here. It hands on to the platform's LocationManager: the network provider, and
// GPS for high accuracy (the last fix is also looked up in the passive one). Only the members the
// app calls.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** How often and how precisely fixes are wanted: interval and fastest interval in ms, displacement in metres. */
class LocationRequest private constructor() {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 0L
    var fastestInterval = 0L
    var smallestDisplacement = 0f

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

/** The fixes of one delivery, oldest first. */
class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private fun providers(priority: Int): List<String> {
        val names = arrayListOf(LocationManager.NETWORK_PROVIDER)
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) names.add(LocationManager.GPS_PROVIDER)
        return names.filter { manager.isProviderEnabled(it) }
    }

    /** Fails with the platform's SecurityException when location permission is missing. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> =
        try {
            val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
            for (provider in providers(request.priority)) {
                manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, looper)
            }
            listeners[callback] = listener
            Tasks.forResult<Void?>(null)
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult<Void?>(null)
    }

    /** The newest fix that any provider still holds, or null. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult((providers(LocationRequest.PRIORITY_HIGH_ACCURACY) + LocationManager.PASSIVE_PROVIDER)
                .mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient(context)
}
