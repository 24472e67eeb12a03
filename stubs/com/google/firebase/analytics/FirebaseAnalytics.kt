// Stand-in for Firebase Analytics, which no registry serves here. There is no analytics server:
// events and user properties go to the device log. Only the members the app calls.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event " + name + (params?.let { " " + it.keySet().associateWith { key -> it.get(key) } } ?: ""))
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "userProperty $name=$value")
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
