/*
 * Sends analytics events, screen views and user properties to Firebase Analytics. logScreen builds
 * a parameter map and goes through logEvent, which logs the event name locally and copies the map
 * into a Bundle of string values.
 */
package app.background

import analytics.Analytics
import runtime.AppRuntime
import logging.Logger
import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.LinkedHashMap

class FirebaseAnalyticsService : Analytics {

    /**
     * Created on first use, so AppRuntime.instance.context is only read when the first event or
     * property is sent.
     */
    private val analytics: FirebaseAnalytics by lazy {
        createFirebaseAnalytics()
    }

    private fun createFirebaseAnalytics(): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(AppRuntime.instance.context)
    }

    override fun logEvent(name: String, items: MutableMap<String, String>?) {
        Logger.log("RsFirebaseAnalytics", name)
        var parameters: Bundle? = null
        // A null map sends the event with no parameters; an empty map sends an empty Bundle.
        if (items != null) {
            parameters = Bundle()
            for (entry in items)
                parameters.putString(entry.key, entry.value)
        }

        analytics.logEvent(name, parameters)

    }

    override fun logScreen(activity: Activity, name: String?) {

        val map = LinkedHashMap<String, String>()
        // Without a name the screen_view event carries no screen id.
        if (name != null)
            map.put("firebase_screen_id", name)

        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, map)
    }

    override fun setUserProperty(key: String, value: String?) {
        analytics.setUserProperty(key, value)
    }


}
