package analytics

import android.app.Activity
import rs.core.p

/**
 * An analytics service. The companion is where the app logs its events: they go on to the
 * service that the host installs, and are only written to the log while there is none.
 */
interface Analytics {
    fun logEvent(name: String, items: MutableMap<String, String>?)
    fun logScreen(activity: Activity, name: String?)
    fun setUserProperty(key: String, value: String?)

    companion object {
        private var service: Analytics? = null

        fun setAnalytics(analytics: Analytics?) {
            service = analytics
        }

        fun logEvent(name: String, params: Map<String, String>? = null) {
            val s = service
            if (s == null) {
                p("Analytics", "$name $params")
                return
            }
            s.logEvent(name, params?.toMutableMap())
        }

        fun setUserProperty(key: String, value: String?) {
            val s = service
            if (s == null) {
                p("Analytics", "property $key=$value")
                return
            }
            s.setUserProperty(key, value)
        }
    }
}
