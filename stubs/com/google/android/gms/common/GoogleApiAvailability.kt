// Stand-in for Google Play services' availability check (play-services-base), which no registry
// serves here. It hands on to GoogleApiAvailabilityLight of the served play-services-basement,
// which asks the device for the Play services package. Only the members the app calls.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int =
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
